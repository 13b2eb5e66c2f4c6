/*
 * Holds per-axis inlier and hit counts, cellAspectDiff, a guard flag and four Long timing fields.
 */
package expo.modules.gridocr

internal data class PinPinDouNumberGridDiagnostics(
    val xInliers: Int,
    val yInliers: Int,
    val xHits: Int,
    val yHits: Int,
    val cellAspectDiff: Double,
    val guardTriggered: Boolean,
    val yOcrMs: Long,
    val xOcrMs: Long,
    val fitMs: Long,
    val totalMs: Long,
)
