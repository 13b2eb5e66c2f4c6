package expo.modules.nativegridcanvas

import kotlin.jvm.internal.Lambda
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Non-nullable Int; typeOf<Int?>() would yield a type marked nullable instead.
 */
object IntType34 : Lambda<KType>(0), () -> KType {
  override fun invoke(): KType = typeOf<Int>()
}
