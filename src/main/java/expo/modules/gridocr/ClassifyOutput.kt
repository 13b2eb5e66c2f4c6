/*
 * Bundles per-cell results with per-path and empty counts, deltaE summaries and stage timings.
 */
package expo.modules.gridocr

data class ClassifyOutput(
    val cells: List<CellClassifyResult>,
    val pathOcrCount: Int,
    val pathPaletteCount: Int,
    val emptyCount: Int,
    val avgDeltaE: Double,
    val highDeltaECount: Int,
    val timingsMs: ClassifyTimings
)
