/*
 * Returns the reflected KType for List<Double>, which typeOf builds on each invoke.
 */
package expo.modules.nativegridcanvas

import kotlin.reflect.KType
import kotlin.reflect.typeOf

@OptIn(ExperimentalStdlibApi::class)
object DoubleListType2 : () -> KType {
  override fun invoke(): KType = typeOf<List<Double>>()
}
