/*
 * Assigns regionDragMinRow unless isBoxInteracting reports true, in which case the incoming row is
 * dropped.
 */
package expo.modules.nativegridcanvas

internal object RegionDragMinRowSetter : (NativeGridCanvasView, Int) -> Unit {
  override fun invoke(view: NativeGridCanvasView, row: Int) {
    if (view.isBoxInteracting()) return
    view.regionDragMinRow = row
  }
}
