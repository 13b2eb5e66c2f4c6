/*
 * Narrows the Double to Float for the view's ants stroke scale, then requests a render update.
 */
package expo.modules.nativegridcanvas

internal object AntsStrokeScaleSetter : Function2<NativeGridCanvasView, Double, Unit> {
  override fun invoke(view: NativeGridCanvasView, value: Double) {
    view.antsStrokeScale = value.toFloat()
    view.requestRenderUpdate()
  }
}
