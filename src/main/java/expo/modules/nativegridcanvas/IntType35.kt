package expo.modules.nativegridcanvas

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Takes no parameters and always describes the non-null Int type.
 */
object IntType35 : () -> KType {
  override fun invoke(): KType = typeOf<Int>()
}
