/*
 * Stores the string as the view's dim brighten color, then requests a render update.
 */
package expo.modules.nativegridcanvas

internal object DimBrightenColorSetter : Function2<NativeGridCanvasView, String, Unit> {
  override fun invoke(view: NativeGridCanvasView, value: String) {
    view.dimBrightenColor = value
    view.requestRenderUpdate()
  }
}
