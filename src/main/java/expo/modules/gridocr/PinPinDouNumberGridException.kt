/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package expo.modules.gridocr

class PinPinDouNumberGridException(
  message: String
) : RuntimeException(message)
