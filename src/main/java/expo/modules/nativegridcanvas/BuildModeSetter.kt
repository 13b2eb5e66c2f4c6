/*
 * Stores the enabled flag as the view's buildMode, then calls requestRenderUpdate on that same
 * view.
 */
package expo.modules.nativegridcanvas

internal object BuildModeSetter : (NativeGridCanvasView, Boolean) -> Unit {
  override fun invoke(view: NativeGridCanvasView, enabled: Boolean) {
    view.buildMode = enabled
    view.requestRenderUpdate()
  }
}
