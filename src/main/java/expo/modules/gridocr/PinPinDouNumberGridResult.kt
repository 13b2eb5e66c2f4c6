/*
 * Holds a grid's origin, cell width and height, and column and row counts, with diagnostics and
 * evidence.
 */
package expo.modules.gridocr

internal data class PinPinDouNumberGridResult(
  val originX: Double,
  val originY: Double,
  val cellW: Double,
  val cellH: Double,
  val cols: Int,
  val rows: Int,
  val diagnostics: PinPinDouNumberGridDiagnostics,
  val evidence: PinPinDouNumberGridEvidence,
)
