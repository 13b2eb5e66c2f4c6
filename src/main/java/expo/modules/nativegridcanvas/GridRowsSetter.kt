/*
 * Sets the view's grid row count, then requests a render update.
 */
package expo.modules.nativegridcanvas

internal object GridRowsSetter : Function2<NativeGridCanvasView, Int, Unit> {
  override fun invoke(view: NativeGridCanvasView, value: Int) {
    view.gridRows = value
    view.requestRenderUpdate()
  }
}
