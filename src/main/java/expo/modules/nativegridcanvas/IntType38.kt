package expo.modules.nativegridcanvas

import kotlin.jvm.internal.Lambda
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Implements () -> KType, so it can be passed wherever a type supplier is expected.
 */
object IntType38 : Lambda<KType>(0), () -> KType {
  override fun invoke(): KType = typeOf<Int>()
}
