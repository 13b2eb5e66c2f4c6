/*
 * Holds an axis fit's origin, cell, support count, residual figures, round list and inliers.
 */
package expo.modules.gridocr

internal data class PinPinDouAxisFit(
    val origin: Double,
    val cell: Double,
    val peakIndex: Int,
    val supportCount: Int,
    val rms: Double,
    val maxAbsResidual: Double,
    val rounds: List<PinPinDouFitRound>,
    val inliers: List<PinPinDouInlier>,
)
