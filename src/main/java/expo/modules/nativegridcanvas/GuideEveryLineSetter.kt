/*
 * Sets the view's guideEveryLine flag, then requests a render update.
 */
package expo.modules.nativegridcanvas

internal object GuideEveryLineSetter : Function2<NativeGridCanvasView, Boolean, Unit> {
  override fun invoke(view: NativeGridCanvasView, value: Boolean) {
    view.guideEveryLine = value
    view.requestRenderUpdate()
  }
}
