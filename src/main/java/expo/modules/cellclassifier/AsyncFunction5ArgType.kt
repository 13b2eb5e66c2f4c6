/*
 * Returns the Kotlin reflection type of Promise each time this object is invoked.
 */
package expo.modules.cellclassifier

import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object AsyncFunction5ArgType : () -> KType {
  override fun invoke(): KType =
    typeOf<Promise>()
}
