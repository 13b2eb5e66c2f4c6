/*
 * Immutable value pairing integer row and column with double x, y, w and h; equality compares all
 * six.
 */
package expo.modules.cellclassifier

data class CellRect(
  val row: Int,
  val col: Int,
  val x: Double,
  val y: Double,
  val w: Double,
  val h: Double
)
