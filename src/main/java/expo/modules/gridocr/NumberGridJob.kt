package expo.modules.gridocr

import expo.modules.kotlin.Promise

/**
 * Body of the number grid coroutine. Runs `runNumberGrid` for the
 * actual work and converts any thrown `CancellationException` /
 * generic `Throwable` into the matching promise rejection.
 */
internal suspend fun ExpoGridOcrModule.numberGridJob(
  context: android.content.Context,
  params: ExpoGridOcrModule.NumberGridParams,
  promise: Promise,
) {
  // CancellationException must be caught before Throwable; in the reverse order cancellation would
  // be logged and rejected as "internal".
  try {
    runNumberGrid(context, params, promise)
  } catch (e: kotlinx.coroutines.CancellationException) {
    // Cancellation rejects with `code = "cancelled"` rather than "internal".
    promise.reject("cancelled", "numberGrid cancelled", e)
  } catch (e: Throwable) {
    android.util.Log.e("ExpoGridOcr", "detectNumberGrid unexpected error", e)
    promise.reject("internal", e.message ?: e.javaClass.simpleName, e)
  }
}
