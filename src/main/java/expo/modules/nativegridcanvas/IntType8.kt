package expo.modules.nativegridcanvas

import kotlin.jvm.internal.Lambda
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * The KType describes Kotlin's Int, not the boxed java.lang.Integer platform type.
 */
object IntType8 : Lambda<KType>(0), () -> KType {
  override fun invoke(): KType = typeOf<Int>()
}
