/*
 * When invoked, converts the double tensor to floats and runs GridCropInference with only cols and
 * rows, passing no model path. The promise resolves with the four start and end arrays turned into
 * lists, and any failure rejects with GRID_CROP_ERROR.
 */
package expo.modules.cellclassifier

import expo.modules.kotlin.Promise

internal class GridCropTask(
  private val module: CellClassifierModule,
  private val tensor: DoubleArray,
  private val cols: Int,
  private val rows: Int,
  private val promise: Promise,
) : () -> Unit {
  override fun invoke() {
    try {
      @Suppress("DEPRECATION")
      val context =
        module.appContext.reactContext ?: throw Exception("React context not available")
      val floatTensor = FloatArray(tensor.size) { tensor[it].toFloat() }
      val result = GridCropInference.run(context, floatTensor, cols, rows)
      // If any of the four keys is absent, the !! throws and the catch turns that into a
      // rejection.
      promise.resolve(mapOf(
        "colStart" to result["colStart"]!!.toList(),
        "colEnd" to result["colEnd"]!!.toList(),
        "rowStart" to result["rowStart"]!!.toList(),
        "rowEnd" to result["rowEnd"]!!.toList()
      ))
    } catch (e: Throwable) {
      promise.reject("GRID_CROP_ERROR", e.message ?: "grid crop failed", e)
    }
  }
}
