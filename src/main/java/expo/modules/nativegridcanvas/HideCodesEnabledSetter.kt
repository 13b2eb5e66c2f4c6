/*
 * Stores the enabled flag as the view's hideCodesEnabled, then calls requestRenderUpdate on that
 * same view.
 */
package expo.modules.nativegridcanvas

internal object HideCodesEnabledSetter : (NativeGridCanvasView, Boolean) -> Unit {
  override fun invoke(view: NativeGridCanvasView, enabled: Boolean) {
    view.hideCodesEnabled = enabled
    view.requestRenderUpdate()
  }
}
