package expo.modules.nativegridcanvas

import kotlin.jvm.internal.Lambda
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * A separate singleton from ListDoubleType26, though both describe the same List<Double>.
 */
object ListDoubleType28 : Lambda<KType>(0), () -> KType {
  override fun invoke(): KType = typeOf<List<Double>>()
}
