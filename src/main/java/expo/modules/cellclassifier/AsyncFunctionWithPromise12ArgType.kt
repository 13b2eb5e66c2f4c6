/*
 * Returns the reflected Kotlin type for a nullable String on each invocation.
 */
package expo.modules.cellclassifier

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object AsyncFunctionWithPromise12ArgType : () -> KType {
  override fun invoke(): KType =
    typeOf<String?>()
}
