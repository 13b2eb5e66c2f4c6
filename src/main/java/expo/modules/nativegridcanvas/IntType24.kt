/*
 * Returns the reflected KType for Int, which typeOf builds on each invoke.
 */
package expo.modules.nativegridcanvas

import kotlin.reflect.KType
import kotlin.reflect.typeOf

@OptIn(ExperimentalStdlibApi::class)
object IntType24 : () -> KType {
  override fun invoke(): KType = typeOf<Int>()
}
