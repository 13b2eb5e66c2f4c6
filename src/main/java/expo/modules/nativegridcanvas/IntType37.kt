/*
 * Zero-argument function object whose invoke yields the non-null Int KType.
 */
package expo.modules.nativegridcanvas

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object IntType37 : () -> KType {
  override fun invoke(): KType = typeOf<Int>()
}
