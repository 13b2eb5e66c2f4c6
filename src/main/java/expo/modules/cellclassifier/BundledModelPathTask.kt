/*
 * When invoked, resolves the promise with the result of module.extractBundledModel. This task
 * never rejects: a missing react context and any thrown error are both logged and resolved as
 * null.
 */
package expo.modules.cellclassifier

import android.util.Log
import expo.modules.kotlin.Promise

internal class BundledModelPathTask(
  private val module: CellClassifierModule,
  private val promise: Promise,
) : () -> Unit {
  override fun invoke() {
    try {
      @Suppress("DEPRECATION")
      val context =
        module.appContext.reactContext ?: run {
          Log.w("CellClassifier", "getBundledModelPath: react context not available")
          promise.resolve(null)
          // This returns from invoke, so extraction never runs without a context.
          return
        }
      promise.resolve(module.extractBundledModel(context))
    } catch (e: Throwable) {
      Log.w("CellClassifier", "getBundledModelPath: failed", e)
      promise.resolve(null)
    }
  }
}
