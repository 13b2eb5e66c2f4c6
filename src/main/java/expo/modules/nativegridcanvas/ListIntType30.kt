package expo.modules.nativegridcanvas

import kotlin.jvm.internal.Lambda
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Its single type argument is Int, with no use-site variance.
 */
object ListIntType30 : Lambda<KType>(0), () -> KType {
  override fun invoke(): KType = typeOf<List<Int>>()
}
