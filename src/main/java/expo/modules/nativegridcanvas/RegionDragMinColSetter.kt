/*
 * Assigns regionDragMinCol unless isBoxInteracting reports true, in which case the incoming column
 * is dropped.
 */
package expo.modules.nativegridcanvas

internal object RegionDragMinColSetter : (NativeGridCanvasView, Int) -> Unit {
  override fun invoke(view: NativeGridCanvasView, col: Int) {
    if (view.isBoxInteracting()) return
    view.regionDragMinCol = col
  }
}
