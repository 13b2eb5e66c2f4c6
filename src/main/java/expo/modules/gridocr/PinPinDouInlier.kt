/*
 * Pairs a hit with its geomIndex and residual value.
 */
package expo.modules.gridocr

internal data class PinPinDouInlier(
    val hit: PinPinDouNumberPosition,
    val geomIndex: Int,
    val residual: Double,
)
