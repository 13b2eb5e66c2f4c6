/*
 * Converts the Double image height to Float, then requests a redraw.
 */
package expo.modules.nativegridcanvas

internal object ImageHeightSetter : (NativeGridCanvasView, Double) -> Unit {
    override fun invoke(view: NativeGridCanvasView, value: Double) {
        view.imageHeight = value.toFloat()
        view.requestRenderUpdate()
    }
}
