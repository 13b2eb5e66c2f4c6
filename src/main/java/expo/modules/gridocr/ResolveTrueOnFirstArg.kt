package expo.modules.gridocr

import expo.modules.kotlin.Promise

/**
 * Async body that resolves its first argument (the Promise) with
 * `true`.
 */
private class ResolveTrueOnFirstArg : (Array<Any?>) -> Unit {
  /**
   * Throws if args is empty or its first element isn't a Promise.
   */
  override fun invoke(args: Array<Any?>) {
    (args[0] as Promise).resolve(true)
  }
}
