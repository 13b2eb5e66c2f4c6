/*
 * Stores the string as the view's highlight done mode, then requests a render update.
 */
package expo.modules.nativegridcanvas

internal object HighlightDoneModeSetter : Function2<NativeGridCanvasView, String, Unit> {
  override fun invoke(view: NativeGridCanvasView, value: String) {
    view.highlightDoneMode = value
    view.requestRenderUpdate()
  }
}
