/*
 * Sets the view's showCodeText flag, then requests a render update.
 */
package expo.modules.nativegridcanvas

internal object ShowCodeTextSetter : Function2<NativeGridCanvasView, Boolean, Unit> {
  override fun invoke(view: NativeGridCanvasView, value: Boolean) {
    view.showCodeText = value
    view.requestRenderUpdate()
  }
}
