package expo.modules.nativegridcanvas

/**
 * Updates the ruler labels.
 * Converts List<Int> from JS to IntArray.
 */
class UpdateRulerLabelsHandler : (Array<out Any?>) -> Unit {
  @Suppress("UNCHECKED_CAST")
  override fun invoke(args: Array<out Any?>) {
    val xLabels = args[0] as List<Int>
    val yLabels = args[1] as List<Int>
    // Both lists are converted independently, so the x and y label arrays may differ in length.
    GridDataStore.updateRulerLabels(
      xLabels.toIntArray(),
      yLabels.toIntArray()
    )
  }
}
