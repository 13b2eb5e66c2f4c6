/*
 * Stores the string as the view's dim done color, then requests a render update.
 */
package expo.modules.nativegridcanvas

internal object DimDoneColorSetter : Function2<NativeGridCanvasView, String, Unit> {
  override fun invoke(view: NativeGridCanvasView, value: String) {
    view.dimDoneColor = value
    view.requestRenderUpdate()
  }
}
