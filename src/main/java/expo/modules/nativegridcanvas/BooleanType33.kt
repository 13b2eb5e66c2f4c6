package expo.modules.nativegridcanvas

import kotlin.jvm.internal.Lambda
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Non-nullable Boolean; typeOf<Boolean?>() would describe a different, nullable type.
 */
object BooleanType33 : Lambda<KType>(0), () -> KType {
  override fun invoke(): KType = typeOf<Boolean>()
}
