package expo.modules.nativegridcanvas

/**
 * The rect the current raster-window texture covers + its px-per-cell.
 * [rowStart, rowEnd) × [colStart, colEnd) in grid cells; texture is
 * (colEnd-colStart)*cellPx wide, (rowEnd-rowStart)*cellPx tall, one byte per pixel.
 */
internal data class TextRasterWindow(
  val rowStart: Int,
  val rowEnd: Int,
  val colStart: Int,
  val colEnd: Int,
  val cellPx: Int,
) {
  /**
   * Equal start and end give an empty window with zero bytes.
   */
  val cols: Int get() = colEnd - colStart
  val rows: Int get() = rowEnd - rowStart
  val textureWidth: Int get() = cols * cellPx
  val textureHeight: Int get() = rows * cellPx
  /**
   * E.g. 10 cols × 4 rows at 16 px: 160 × 64 = 10240 bytes.
   */
  val byteCount: Int get() = textureWidth * textureHeight
}
