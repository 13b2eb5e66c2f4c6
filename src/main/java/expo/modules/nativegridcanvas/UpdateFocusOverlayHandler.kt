package expo.modules.nativegridcanvas

/**
 * Updates the focus overlay.
 * Converts List<Double> from JS to FloatArray.
 */
class UpdateFocusOverlayHandler : (Array<out Any?>) -> Unit {
  @Suppress("UNCHECKED_CAST")
  override fun invoke(args: Array<out Any?>) {
    val dimFactors = args[0] as List<Double>
    // Float narrowing drops precision past about seven significant digits; length and order stay
    // unchanged.
    val floatArray = dimFactors.map { it.toFloat() }.toFloatArray()
    GridDataStore.updateFocusOverlay(floatArray)
  }
}
