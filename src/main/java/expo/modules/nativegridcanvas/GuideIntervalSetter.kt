/*
 * Sets the view's guide interval, then requests a render update.
 */
package expo.modules.nativegridcanvas

internal object GuideIntervalSetter : Function2<NativeGridCanvasView, Int, Unit> {
  override fun invoke(view: NativeGridCanvasView, value: Int) {
    view.guideInterval = value
    view.requestRenderUpdate()
  }
}
