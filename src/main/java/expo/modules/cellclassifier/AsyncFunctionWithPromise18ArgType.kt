/*
 * Returns the reflected Kotlin type for DoubleArray each time it is invoked.
 */
package expo.modules.cellclassifier

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object AsyncFunctionWithPromise18ArgType : () -> KType {
  override fun invoke(): KType =
    typeOf<DoubleArray>()
}
