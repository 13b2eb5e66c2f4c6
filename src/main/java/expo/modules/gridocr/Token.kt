package expo.modules.gridocr

/**
 * An OCR token with bounding box coordinates.
 */
data class Token(
  val text: String,
  val x: Double,
  val y: Double,
  val w: Double,
  val h: Double,
  val conf: Double,
) {
  /**
   * The centre of the box, e.g. x=10 and w=4 give cx=12.
   */
  val cx: Double get() = x + w / 2
  val cy: Double get() = y + h / 2
}
