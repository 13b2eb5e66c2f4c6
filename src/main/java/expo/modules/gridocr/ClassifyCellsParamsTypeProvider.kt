/*
 * Provides the KType of ClassifyCellsParams as a callable, built with typeOf.
 */
package expo.modules.gridocr

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/** Supplies the `ClassifyCellsParams` argument type. */
private object ClassifyCellsParamsTypeProvider : () -> KType {
  override fun invoke(): KType = typeOf<ExpoGridOcrModule.ClassifyCellsParams>()
}
