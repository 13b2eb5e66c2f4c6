package expo.modules.nativegridcanvas

import kotlin.jvm.internal.Lambda
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * typeOf keeps the Double element type that JVM erasure would drop.
 */
object ListDoubleType26 : Lambda<KType>(0), () -> KType {
  override fun invoke(): KType = typeOf<List<Double>>()
}
