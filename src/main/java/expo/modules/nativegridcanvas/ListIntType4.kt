package expo.modules.nativegridcanvas

import kotlin.jvm.internal.Lambda
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Stateless object; every call describes the same List<Int> type.
 */
object ListIntType4 : Lambda<KType>(0), () -> KType {
  override fun invoke(): KType = typeOf<List<Int>>()
}
