/*
 * Zero-argument function object whose invoke yields the non-null Boolean KType.
 */
package expo.modules.nativegridcanvas

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object BooleanType33 : () -> KType {
  override fun invoke(): KType = typeOf<Boolean>()
}
