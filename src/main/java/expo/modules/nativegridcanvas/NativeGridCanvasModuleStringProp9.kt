/*
 * Supplies the reflected Kotlin type String whenever invoke is called.
 */
package expo.modules.nativegridcanvas

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object NativeGridCanvasModuleStringProp9 : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
