package expo.modules.nativegridcanvas

import kotlin.jvm.internal.Lambda
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Its classifier is Int::class, and isMarkedNullable is false for this type.
 */
object IntType40 : Lambda<KType>(0), () -> KType {
  override fun invoke(): KType = typeOf<Int>()
}
