/*
 * Sets the view's bead mode flag, then requests a render update.
 */
package expo.modules.nativegridcanvas

internal object BeadModeSetter : Function2<NativeGridCanvasView, Boolean, Unit> {
  override fun invoke(view: NativeGridCanvasView, value: Boolean) {
    view.beadMode = value
    view.requestRenderUpdate()
  }
}
