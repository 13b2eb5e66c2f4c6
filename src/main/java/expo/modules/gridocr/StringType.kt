/*
 * Supplies, when invoked, the reflected non-nullable KType of String.
 */
package expo.modules.gridocr

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StringType : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
