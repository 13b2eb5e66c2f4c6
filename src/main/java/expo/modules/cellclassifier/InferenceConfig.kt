/*
 * Holds the per-model preprocessing and blank-handling settings, with defaults used when a field
 * is not given.
 */
package expo.modules.cellclassifier

/** Per-model classifier configuration. */
data class InferenceConfig(
    val modelId: String = "BeadAtlas-V6L",
    val inputSize: Int = 96,
    val normMode: String = "imagenet",
    /** "stretch" | "square_center_bilinear" */
    val cropMode: String = "stretch",
    val blankLogitMargin: Float = 0f,
    val blankLabel: String = "",
    val blankMapsTo: String = "NON_CODE",
    val outsideFill: Float = 1f,
    val encrypted: Boolean = false,
) {
    /**
     * Only the exact string "square_center_bilinear" gives true; "stretch" and any other value
     * give false.
     */
    val isSquareCenter: Boolean get() = cropMode == "square_center_bilinear"
}
