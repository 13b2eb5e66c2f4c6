/*
 * Zero-argument function object whose invoke yields the KType for List<Double>.
 */
package expo.modules.nativegridcanvas

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ListDoubleType28 : () -> KType {
  override fun invoke(): KType = typeOf<List<Double>>()
}
