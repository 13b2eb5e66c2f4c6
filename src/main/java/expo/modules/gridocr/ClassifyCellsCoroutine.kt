/*
 * Wraps runClassify so that anything it throws is logged and rejects the promise with code
 * "internal".
 */
package expo.modules.gridocr

import android.util.Log
import expo.modules.kotlin.Promise

internal suspend fun ExpoGridOcrModule.classifyCells(
  context: android.content.Context,
  params: ExpoGridOcrModule.ClassifyCellsParams,
  promise: Promise,
) {
  try {
    runClassify(context, params, promise)
  } catch (e: Throwable) {
    Log.e("ExpoGridOcr", "classifyCells unexpected error", e)
    // An exception with no message rejects with its class name instead, e.g.
    // "IllegalStateException".
    promise.reject("internal", e.message ?: e.javaClass.simpleName, e)
  }
}
