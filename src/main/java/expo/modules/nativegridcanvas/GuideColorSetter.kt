/*
 * Stores the string as the view's guide color, then requests a render update.
 */
package expo.modules.nativegridcanvas

internal object GuideColorSetter : Function2<NativeGridCanvasView, String, Unit> {
  override fun invoke(view: NativeGridCanvasView, value: String) {
    view.guideColor = value
    view.requestRenderUpdate()
  }
}
