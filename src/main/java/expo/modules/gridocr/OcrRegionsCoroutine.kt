/*
 * Wraps runOcrRegions so any throwable, cancellation included, is logged and rejects the promise
 * as "internal".
 */
package expo.modules.gridocr

import expo.modules.kotlin.Promise

internal suspend fun ExpoGridOcrModule.ocrRegions(
  context: android.content.Context,
  params: ExpoGridOcrModule.OcrRegionsParams,
  promise: Promise,
) {
  try {
    runOcrRegions(context, params, promise)
  } catch (e: Throwable) {
    android.util.Log.e("ExpoGridOcr", "ocrRegions unexpected error", e)
    // A null message falls back to the exception's simple class name.
    promise.reject("internal", e.message ?: e.javaClass.simpleName, e)
  }
}
