/*
 * Records one grid cell's assigned code, confidence, source label and deltaE value.
 */
package expo.modules.gridocr

data class CellClassifyResult(
    val row: Int,
    val col: Int,
    val code: String,
    val confidence: Double,
    val source: String,
    val deltaE: Double
)
