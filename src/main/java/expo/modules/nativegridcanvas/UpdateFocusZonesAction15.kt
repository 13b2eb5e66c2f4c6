/*
 * Narrows each number in the first slot to Short, keeping its low 16 bits, so 70000 becomes 4464,
 * then passes them to updateFocusZones.
 */
package expo.modules.nativegridcanvas

internal object UpdateFocusZonesAction15 : (Array<Any?>) -> Unit {
  override fun invoke(values: Array<Any?>) {
    val declaredValues = values[0] as List<Number>
    GridDataStore.updateFocusZones(declaredValues.map { it.toInt().toShort() }.toShortArray())
  }
}
