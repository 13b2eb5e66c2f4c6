package expo.modules.nativegridcanvas

/**
 * Updates the count map overlay.
 * Converts List<Int> from JS to ShortArray.
 */
class UpdateCountMapHandler : (Array<out Any?>) -> Unit {
  @Suppress("UNCHECKED_CAST")
  override fun invoke(args: Array<out Any?>) {
    val counts = args[0] as List<Int>
    val width = args[1] as Int
    val height = args[2] as Int
    // toShort keeps only the low 16 bits, so a count of 40000 becomes -25536.
    val shortArray = counts.map { it.toShort() }.toShortArray()
    GridDataStore.updateCountMap(shortArray, width, height)
  }
}
