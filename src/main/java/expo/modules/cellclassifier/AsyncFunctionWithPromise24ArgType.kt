/*
 * Returns the reflected Kotlin type for a non-null Int on each invocation.
 */
package expo.modules.cellclassifier

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object AsyncFunctionWithPromise24ArgType : () -> KType {
  override fun invoke(): KType =
    typeOf<Int>()
}
