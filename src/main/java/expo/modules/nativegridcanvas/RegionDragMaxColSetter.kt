/*
 * Assigns regionDragMaxCol unless isBoxInteracting reports true, in which case the incoming column
 * is dropped.
 */
package expo.modules.nativegridcanvas

internal object RegionDragMaxColSetter : (NativeGridCanvasView, Int) -> Unit {
  override fun invoke(view: NativeGridCanvasView, col: Int) {
    if (view.isBoxInteracting()) return
    view.regionDragMaxCol = col
  }
}
