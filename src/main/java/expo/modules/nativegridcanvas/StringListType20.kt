/*
 * Returns the reflected KType for List<String>, which typeOf builds on each invoke.
 */
package expo.modules.nativegridcanvas

import kotlin.reflect.KType
import kotlin.reflect.typeOf

@OptIn(ExperimentalStdlibApi::class)
object StringListType20 : () -> KType {
  override fun invoke(): KType = typeOf<List<String>>()
}
