/*
 * Casts the first slot to a list of strings and copies it into an array for
 * GridDataStore.updateCodeStrings.
 */
package expo.modules.nativegridcanvas

internal object UpdateCodeStringsAction21 : (Array<Any?>) -> Unit {
  override fun invoke(values: Array<Any?>) {
    val strings = values[0] as List<String>
    GridDataStore.updateCodeStrings(strings.toTypedArray())
  }
}
