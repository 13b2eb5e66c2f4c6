/*
 * Converts the list of numbers in the first slot to an IntArray and passes it whole to
 * GridDataStore.patchCells.
 */
package expo.modules.nativegridcanvas

internal object PatchCellsAction13 : (Array<Any?>) -> Unit {
  override fun invoke(values: Array<Any?>) {
    val declaredValues = values[0] as List<Number>
    GridDataStore.patchCells(declaredValues.map { it.toInt() }.toIntArray())
  }
}
