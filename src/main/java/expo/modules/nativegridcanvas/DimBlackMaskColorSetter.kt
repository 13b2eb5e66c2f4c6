/*
 * Stores the string as the view's dim black mask color, then requests a render update.
 */
package expo.modules.nativegridcanvas

internal object DimBlackMaskColorSetter : Function2<NativeGridCanvasView, String, Unit> {
  override fun invoke(view: NativeGridCanvasView, value: String) {
    view.dimBlackMaskColor = value
    view.requestRenderUpdate()
  }
}
