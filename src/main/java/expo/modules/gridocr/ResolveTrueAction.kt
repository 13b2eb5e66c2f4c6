package expo.modules.gridocr

import expo.modules.kotlin.Promise

/** Resolves the promise with `true` and ignores all args. */
private class ResolveTrueAction : (Array<Any?>, Promise) -> Unit {
  override fun invoke(args: Array<Any?>, promise: Promise) {
    // Resolves whatever the arguments are; args is never read.
    promise.resolve(true)
  }
}
