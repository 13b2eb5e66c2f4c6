package expo.modules.nativegridcanvas

import kotlin.jvm.internal.Lambda
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Stateless singleton, so the same object serves every caller.
 */
object IntType37 : Lambda<KType>(0), () -> KType {
  override fun invoke(): KType = typeOf<Int>()
}
