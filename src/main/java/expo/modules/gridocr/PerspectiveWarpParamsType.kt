/*
 * Supplies, when invoked, the reflected KType of ExpoGridOcrModule.PerspectiveWarpParams.
 */
package expo.modules.gridocr

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object PerspectiveWarpParamsType : () -> KType {
  override fun invoke(): KType = typeOf<ExpoGridOcrModule.PerspectiveWarpParams>()
}
