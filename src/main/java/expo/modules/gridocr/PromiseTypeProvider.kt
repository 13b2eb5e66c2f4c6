package expo.modules.gridocr

import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/** Supplies the `Promise` argument type. */
private object PromiseTypeProvider : () -> KType {
  /**
   * Yields the non-nullable Promise type, which differs from typeOf<Promise?>().
   */
  override fun invoke(): KType = typeOf<Promise>()
}
