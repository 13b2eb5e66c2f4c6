package expo.modules.nativegridcanvas

import kotlin.jvm.internal.Lambda

/**
 * Updates the guide overlay.
 * Converts List<Double> from JS to FloatArray.
 */
class UpdateGuideOverlayHandler : Lambda<Unit>(1), (Array<out Any?>) -> Unit {
  @Suppress("UNCHECKED_CAST")
  override fun invoke(args: Array<out Any?>) {
    val positions = args[0] as List<Double>
    // Positions become Float, so values beyond about seven significant digits lose precision.
    val floatArray = positions.map { it.toFloat() }.toFloatArray()
    GridDataStore.updateGuideOverlay(floatArray)
  }
}
