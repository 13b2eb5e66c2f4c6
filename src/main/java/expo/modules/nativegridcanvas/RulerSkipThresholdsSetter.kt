/*
 * Converts the Double list, element by element and in order, into a FloatArray for
 * rulerSkipThresholds, then requests a redraw.
 */
package expo.modules.nativegridcanvas

internal object RulerSkipThresholdsSetter : (NativeGridCanvasView, List<Double>) -> Unit {
    override fun invoke(view: NativeGridCanvasView, value: List<Double>) {
        view.rulerSkipThresholds = value.map { it.toFloat() }.toFloatArray()
        view.requestRenderUpdate()
    }
}
