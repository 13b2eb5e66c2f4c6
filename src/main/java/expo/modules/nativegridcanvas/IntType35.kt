package expo.modules.nativegridcanvas

import kotlin.jvm.internal.Lambda
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * The zero arity passed to Lambda matches invoke taking no parameters.
 */
object IntType35 : Lambda<KType>(0), () -> KType {
  override fun invoke(): KType = typeOf<Int>()
}
