/*
 * Bundles one axis's raw and filtered hit lists with its fit.
 */
package expo.modules.gridocr

internal data class PinPinDouAxisEvidence(
    val raw: List<PinPinDouNumberPosition>,
    val filtered: List<PinPinDouNumberPosition>,
    val fit: PinPinDouAxisFit,
)
