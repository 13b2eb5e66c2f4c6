/*
 * Sets the view's grid column count, then requests a render update.
 */
package expo.modules.nativegridcanvas

internal object GridColsSetter : Function2<NativeGridCanvasView, Int, Unit> {
  override fun invoke(view: NativeGridCanvasView, value: Int) {
    view.gridCols = value
    view.requestRenderUpdate()
  }
}
