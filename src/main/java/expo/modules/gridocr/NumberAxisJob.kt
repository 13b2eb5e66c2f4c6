package expo.modules.gridocr

import expo.modules.kotlin.Promise

/**
 * Body of the number axis coroutine — the axis variant of
 * `numberGridJob`. Runs `runNumberAxis` for the actual work
 * and converts thrown `CancellationException` /
 * `Throwable` into the matching promise rejection.
 */
internal suspend fun ExpoGridOcrModule.numberAxisJob(
  context: android.content.Context,
  params: ExpoGridOcrModule.NumberAxisParams,
  promise: Promise,
) {
  // The CancellationException branch must stay first; otherwise cancellation falls into the
  // Throwable branch and rejects as "internal". Cancellation is not logged.
  try {
    runNumberAxis(context, params, promise)
  } catch (e: kotlinx.coroutines.CancellationException) {
    // Cancellation rejects with `code = "cancelled"` rather than "internal".
    promise.reject("cancelled", "number axis OCR cancelled", e)
  } catch (e: Throwable) {
    android.util.Log.e("ExpoGridOcr", "recognizeNumberAxis unexpected error", e)
    promise.reject("internal", e.message ?: e.javaClass.simpleName, e)
  }
}
