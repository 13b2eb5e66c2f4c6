/*
 * Stores the string as the view's ants color, then requests a render update.
 */
package expo.modules.nativegridcanvas

internal object AntsColorHexSetter : Function2<NativeGridCanvasView, String, Unit> {
  override fun invoke(view: NativeGridCanvasView, value: String) {
    view.antsColorHex = value
    view.requestRenderUpdate()
  }
}
