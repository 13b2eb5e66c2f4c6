/*
 * Supplies the reflected Kotlin type Boolean whenever invoke is called.
 */
package expo.modules.nativegridcanvas

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object NativeGridCanvasModuleBooleanProp7 : () -> KType {
  override fun invoke(): KType = typeOf<Boolean>()
}
