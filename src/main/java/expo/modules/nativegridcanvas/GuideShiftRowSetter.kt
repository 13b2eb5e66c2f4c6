/*
 * Sets the view's guide row shift, then requests a render update.
 */
package expo.modules.nativegridcanvas

internal object GuideShiftRowSetter : Function2<NativeGridCanvasView, Int, Unit> {
  override fun invoke(view: NativeGridCanvasView, value: Int) {
    view.guideShiftRow = value
    view.requestRenderUpdate()
  }
}
