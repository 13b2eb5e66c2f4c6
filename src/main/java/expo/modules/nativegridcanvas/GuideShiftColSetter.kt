/*
 * Sets the view's guide column shift, then requests a render update.
 */
package expo.modules.nativegridcanvas

internal object GuideShiftColSetter : Function2<NativeGridCanvasView, Int, Unit> {
  override fun invoke(view: NativeGridCanvasView, value: Int) {
    view.guideShiftCol = value
    view.requestRenderUpdate()
  }
}
