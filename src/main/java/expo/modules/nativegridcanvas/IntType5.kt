package expo.modules.nativegridcanvas

import kotlin.jvm.internal.Lambda
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Takes no input, and invoke always describes the same Int type.
 */
object IntType5 : Lambda<KType>(0), () -> KType {
  override fun invoke(): KType = typeOf<Int>()
}
