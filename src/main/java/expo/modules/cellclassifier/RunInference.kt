/*
 * When invoked, runs CellClassifierInference on an image URI, passing the geometry and labels JSON
 * plus the optional model path and config JSON strings, then resolves the promise with its result.
 * While the inference runs, each progress callback is sent to the React layer as an
 * onInferenceProgress event that carries the processed and total counts. A missing react context
 * or any Throwable rejects with INFERENCE_ERROR.
 */
package expo.modules.cellclassifier

import expo.modules.kotlin.Promise

internal class RunInference(
  private val module: CellClassifierModule,
  private val imageUri: String,
  private val geometryJson: String,
  private val modelPath: String?,
  private val labelsJson: String,
  private val knownCodesJson: String?,
  private val ocrFusionConfigJson: String?,
  private val inferenceConfigJson: String?,
  private val promise: Promise,
) : () -> Unit {
  override fun invoke() {
    try {
      @Suppress("DEPRECATION")
      val context =
        module.appContext.reactContext ?: throw Exception("React context not available")
      // inferenceConfigJson is passed in as the inferenceEngineHintJson argument, and modelPath is
      // passed as explicitModelPath.
      val result =
        CellClassifierInference.run(
          reactContext = context,
          imageUri = imageUri,
          geometryJson = geometryJson,
          explicitModelPath = modelPath,
          labelsJson = labelsJson,
          knownCodesJson = knownCodesJson,
          ocrFusionConfigJson = ocrFusionConfigJson,
          inferenceEngineHintJson = inferenceConfigJson,
          onProgress = { processed: Int, total: Int ->
            // Emit native progress event to React layer
            module.sendEvent(
              "onInferenceProgress",
              mapOf("processed" to processed, "total" to total)
            )
          }
        )
      promise.resolve(result)
    } catch (e: Throwable) {
      // If the exception has no message, the rejection uses the text "Unknown error".
      promise.reject("INFERENCE_ERROR", e.message ?: "Unknown error", e)
    }
  }
}
