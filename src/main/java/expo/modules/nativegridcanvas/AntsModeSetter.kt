/*
 * Stores the string as the view's ants mode, then requests a render update.
 */
package expo.modules.nativegridcanvas

internal object AntsModeSetter : Function2<NativeGridCanvasView, String, Unit> {
  override fun invoke(view: NativeGridCanvasView, value: String) {
    view.antsMode = value
    view.requestRenderUpdate()
  }
}
