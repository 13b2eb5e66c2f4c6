/*
 * Converts the Double list, in order, into a FloatArray for textLodThresholds, then requests a
 * redraw.
 */
package expo.modules.nativegridcanvas

internal object TextLodThresholdsSetter : (NativeGridCanvasView, List<Double>) -> Unit {
    override fun invoke(view: NativeGridCanvasView, value: List<Double>) {
        view.textLodThresholds = value.map { it.toFloat() }.toFloatArray()
        view.requestRenderUpdate()
    }
}
