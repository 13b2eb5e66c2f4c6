/*
 * Assigns the given string to the view's countCellsMode, then calls requestRenderUpdate on the
 * same view.
 */
package expo.modules.nativegridcanvas

internal object CountCellsModeSetter : (NativeGridCanvasView, String) -> Unit {
  override fun invoke(view: NativeGridCanvasView, value: String) {
    view.countCellsMode = value
    view.requestRenderUpdate()
  }
}
