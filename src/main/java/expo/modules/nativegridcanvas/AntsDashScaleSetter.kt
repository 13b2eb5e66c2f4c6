/*
 * Narrows the Double to Float for the view's ants dash scale, then requests a render update.
 */
package expo.modules.nativegridcanvas

internal object AntsDashScaleSetter : Function2<NativeGridCanvasView, Double, Unit> {
  override fun invoke(view: NativeGridCanvasView, value: Double) {
    view.antsDashScale = value.toFloat()
    view.requestRenderUpdate()
  }
}
