/*
 * Carries per-part include flags, an overall enabled flag and a per-axis hit cap, with a preset
 * that turns everything off.
 */
package expo.modules.gridocr

internal data class PinPinDouEvidenceOptions(
    val enabled: Boolean,
    val includeRawHits: Boolean,
    val includeFilteredHits: Boolean,
    val includeInlierHits: Boolean,
    val includeFitDetails: Boolean,
    val includeChunkTimings: Boolean,
    val maxHitsPerAxis: Int,
) {
    companion object {
        /**
         * Every flag is false and maxHitsPerAxis is zero, so nothing is enabled or included.
         */
        val DISABLED = PinPinDouEvidenceOptions(
            enabled = false,
            includeRawHits = false,
            includeFilteredHits = false,
            includeInlierHits = false,
            includeFitDetails = false,
            includeChunkTimings = false,
            maxHitsPerAxis = 0,
        )
    }
}
