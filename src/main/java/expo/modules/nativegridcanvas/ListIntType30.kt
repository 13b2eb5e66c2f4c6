/*
 * Zero-argument function object whose invoke yields the KType for List<Int>.
 */
package expo.modules.nativegridcanvas

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ListIntType30 : () -> KType {
  override fun invoke(): KType = typeOf<List<Int>>()
}
