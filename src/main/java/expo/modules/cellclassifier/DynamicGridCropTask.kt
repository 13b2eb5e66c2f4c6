/*
 * When invoked, converts the double tensor to floats and runs GridCropInference with cols, rows
 * and an explicit modelPath. The promise resolves with a map of the colStart, colEnd, rowStart and
 * rowEnd arrays turned into lists. A missing context or any error rejects with GRID_CROP_ERROR.
 */
package expo.modules.cellclassifier

import expo.modules.kotlin.Promise

internal class DynamicGridCropTask(
  private val module: CellClassifierModule,
  private val tensor: DoubleArray,
  private val cols: Int,
  private val rows: Int,
  private val modelPath: String,
  private val promise: Promise,
) : () -> Unit {
  override fun invoke() {
    try {
      @Suppress("DEPRECATION")
      val context =
        module.appContext.reactContext ?: throw Exception("React context not available")
      // Each value is narrowed to Float and may lose precision; for example, 0.1 becomes the
      // nearest float value.
      val floatTensor = FloatArray(tensor.size) { tensor[it].toFloat() }
      val result = GridCropInference.run(context, floatTensor, cols, rows, modelPath)
      promise.resolve(
        mapOf(
          "colStart" to result["colStart"]!!.toList(),
          "colEnd" to result["colEnd"]!!.toList(),
          "rowStart" to result["rowStart"]!!.toList(),
          "rowEnd" to result["rowEnd"]!!.toList()
        )
      )
    } catch (e: Throwable) {
      promise.reject("GRID_CROP_ERROR", e.message ?: "dynamic grid crop failed", e)
    }
  }
}
