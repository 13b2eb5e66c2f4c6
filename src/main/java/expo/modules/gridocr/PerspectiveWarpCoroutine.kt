/*
 * Wraps runPerspectiveWarp so any throwable it throws is logged under the tag ExpoGridOcr and
 * rejects the promise as "internal".
 */
package expo.modules.gridocr

import expo.modules.kotlin.Promise

internal suspend fun ExpoGridOcrModule.warpPerspective(
  context: android.content.Context,
  params: ExpoGridOcrModule.PerspectiveWarpParams,
  promise: Promise,
) {
  try {
    runPerspectiveWarp(context, params, promise)
  } catch (e: Throwable) {
    android.util.Log.e("ExpoGridOcr", "warpPerspective unexpected error", e)
    // The rejection passes e as the cause, and the message falls back to the class name.
    promise.reject("internal", e.message ?: e.javaClass.simpleName, e)
  }
}
