/*
 * Returns the reflected KType for List<Int>, which typeOf builds on each invoke.
 */
package expo.modules.nativegridcanvas

import kotlin.reflect.KType
import kotlin.reflect.typeOf

@OptIn(ExperimentalStdlibApi::class)
object IntListType12 : () -> KType {
  override fun invoke(): KType = typeOf<List<Int>>()
}
