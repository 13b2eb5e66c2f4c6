/*
 * Sets the view's markDone flag, then requests a render update.
 */
package expo.modules.nativegridcanvas

internal object MarkDoneSetter : Function2<NativeGridCanvasView, Boolean, Unit> {
  override fun invoke(view: NativeGridCanvasView, value: Boolean) {
    view.markDone = value
    view.requestRenderUpdate()
  }
}
