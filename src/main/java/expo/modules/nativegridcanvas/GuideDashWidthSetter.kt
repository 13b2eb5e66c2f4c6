/*
 * Converts the Double dash width to Float for guideDashWidth, then requests a redraw.
 */
package expo.modules.nativegridcanvas

internal object GuideDashWidthSetter : (NativeGridCanvasView, Double) -> Unit {
    override fun invoke(view: NativeGridCanvasView, value: Double) {
        view.guideDashWidth = value.toFloat()
        view.requestRenderUpdate()
    }
}
