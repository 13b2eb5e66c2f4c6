/*
 * Converts the Double image width to Float, then requests a redraw.
 */
package expo.modules.nativegridcanvas

internal object ImageWidthSetter : (NativeGridCanvasView, Double) -> Unit {
    override fun invoke(view: NativeGridCanvasView, value: Double) {
        view.imageWidth = value.toFloat()
        view.requestRenderUpdate()
    }
}
