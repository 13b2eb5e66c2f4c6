/*
 * Returns the reflected Kotlin type for a non-null String on each invocation.
 */
package expo.modules.cellclassifier

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object AsyncFunctionWithPromise2ArgType : () -> KType {
  override fun invoke(): KType =
    typeOf<String>()
}
