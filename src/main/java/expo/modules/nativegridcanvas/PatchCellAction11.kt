/*
 * Reads row, column and state from the first three slots, truncates each Number to Int, and passes
 * them to GridDataStore.patchCell.
 */
package expo.modules.nativegridcanvas

internal object PatchCellAction11 : (Array<Any?>) -> Unit {
  override fun invoke(values: Array<Any?>) {
    val row = (values[0] as Number).toInt()
    val col = (values[1] as Number).toInt()
    val state = (values[2] as Number).toInt()
    GridDataStore.patchCell(row, col, state)
  }
}
