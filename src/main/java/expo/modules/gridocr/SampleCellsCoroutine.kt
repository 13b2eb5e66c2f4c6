/*
 * Wraps runSampleCells so a throwable escaping it is logged and rejects the promise with code
 * "internal".
 */
package expo.modules.gridocr

import android.util.Log
import expo.modules.kotlin.Promise

internal suspend fun ExpoGridOcrModule.sampleCells(
  context: android.content.Context,
  params: ExpoGridOcrModule.SampleCellsParams,
  promise: Promise,
) {
  try {
    runSampleCells(context, params, promise)
  } catch (e: Throwable) {
    // Passing e to Log.e also writes its stack trace to logcat before the promise is rejected.
    Log.e("ExpoGridOcr", "sampleCells unexpected error", e)
    promise.reject("internal", e.message ?: e.javaClass.simpleName, e)
  }
}
