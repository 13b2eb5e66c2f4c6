/*
 * Stores the enabled flag as the view's focusMode, then calls requestRenderUpdate on that same
 * view.
 */
package expo.modules.nativegridcanvas

internal object FocusModeSetter : (NativeGridCanvasView, Boolean) -> Unit {
  override fun invoke(view: NativeGridCanvasView, enabled: Boolean) {
    view.focusMode = enabled
    view.requestRenderUpdate()
  }
}
