package expo.modules.gridocr

import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/** Supplies the `Promise` argument type. */
private object PromiseTypeProviderB : () -> KType {
  /**
   * Same result as PromiseTypeProvider: the non-nullable Promise type.
   */
  override fun invoke(): KType = typeOf<Promise>()
}
