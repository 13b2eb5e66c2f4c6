/*
 * When invoked, resolves the promise with whatever module.extractBundledExtraModel returns for
 * modelId. This task never rejects: a missing react context and any thrown error are both logged
 * and resolved as null.
 */
package expo.modules.cellclassifier

import android.util.Log
import expo.modules.kotlin.Promise

internal class BundledExtraModelPathTask(
  private val module: CellClassifierModule,
  private val promise: Promise,
  private val modelId: String,
) : () -> Unit {
  override fun invoke() {
    try {
      @Suppress("DEPRECATION")
      val context =
        module.appContext.reactContext ?: run {
          Log.w("CellClassifier", "getBundledExtraModelPath: react context not available")
          promise.resolve(null)
          // This is a non-local return from invoke, so extraction is skipped once null has been
          // resolved.
          return
        }
      promise.resolve(module.extractBundledExtraModel(context, modelId))
    } catch (e: Throwable) {
      Log.w("CellClassifier", "getBundledExtraModelPath: failed", e)
      promise.resolve(null)
    }
  }
}
