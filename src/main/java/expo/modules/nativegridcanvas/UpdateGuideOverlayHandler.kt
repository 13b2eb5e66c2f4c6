package expo.modules.nativegridcanvas

/**
 * Updates the guide overlay.
 * Converts List<Double> from JS to FloatArray.
 */
class UpdateGuideOverlayHandler : (Array<out Any?>) -> Unit {
  @Suppress("UNCHECKED_CAST")
  override fun invoke(args: Array<out Any?>) {
    val positions = args[0] as List<Double>
    // Positions become Float, so values beyond about seven significant digits lose precision.
    val floatArray = positions.map { it.toFloat() }.toFloatArray()
    GridDataStore.updateGuideOverlay(floatArray)
  }
}
