/*
 * A distinct unchecked type holding only a message, which callers can catch separately.
 */
package expo.modules.gridocr

class PinPinDouNumberGridOcrException(
  message: String
) : RuntimeException(message)
