/*
 * Sets the zoom lock flag only, requesting no render update.
 */
package expo.modules.nativegridcanvas

internal object ZoomLockedSetter : Function2<NativeGridCanvasView, Boolean, Unit> {
  override fun invoke(view: NativeGridCanvasView, value: Boolean) {
    view.zoomLocked = value
  }
}
