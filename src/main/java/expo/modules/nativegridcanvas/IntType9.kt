package expo.modules.nativegridcanvas

import kotlin.jvm.internal.Lambda
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Returns the Int type description; the object itself holds no state.
 */
object IntType9 : Lambda<KType>(0), () -> KType {
  override fun invoke(): KType = typeOf<Int>()
}
