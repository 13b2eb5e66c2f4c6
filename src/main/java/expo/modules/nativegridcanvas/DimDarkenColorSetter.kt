/*
 * Stores the string as the view's dim darken color, then requests a render update.
 */
package expo.modules.nativegridcanvas

internal object DimDarkenColorSetter : Function2<NativeGridCanvasView, String, Unit> {
  override fun invoke(view: NativeGridCanvasView, value: String) {
    view.dimDarkenColor = value
    view.requestRenderUpdate()
  }
}
