/*
 * Stores the string as the view's inactive dim mode, then requests a render update.
 */
package expo.modules.nativegridcanvas

internal object InactiveDimModeSetter : Function2<NativeGridCanvasView, String, Unit> {
  override fun invoke(view: NativeGridCanvasView, value: String) {
    view.inactiveDimMode = value
    view.requestRenderUpdate()
  }
}
