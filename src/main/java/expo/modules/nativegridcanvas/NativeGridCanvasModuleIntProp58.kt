/*
 * Supplies the reflected Kotlin type Int whenever invoke is called.
 */
package expo.modules.nativegridcanvas

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object NativeGridCanvasModuleIntProp58 : () -> KType {
  override fun invoke(): KType = typeOf<Int>()
}
