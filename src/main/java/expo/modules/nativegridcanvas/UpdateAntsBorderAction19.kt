/*
 * Packs the numbers in the first slot into a ByteArray, then passes it to
 * GridDataStore.updateAntsBorder with the copy row and column.
 */
package expo.modules.nativegridcanvas

internal object UpdateAntsBorderAction19 : (Array<Any?>) -> Unit {
  override fun invoke(values: Array<Any?>) {
    val declaredValues = values[0] as List<Number>
    val copyRow = (values[1] as Number).toInt()
    val copyCol = (values[2] as Number).toInt()
    // toByte keeps only the low 8 bits, so 300 becomes 44.
    GridDataStore.updateAntsBorder(declaredValues.map { it.toInt().toByte() }.toByteArray(), copyRow, copyCol)
  }
}
