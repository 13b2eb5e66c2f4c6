/*
 * Converts each Double to Int by truncating toward zero, so 12.9 becomes 12, then requests a
 * redraw.
 */
package expo.modules.nativegridcanvas

internal object TextLodCellPxSetter : (NativeGridCanvasView, List<Double>) -> Unit {
    override fun invoke(view: NativeGridCanvasView, value: List<Double>) {
        view.textLodCellPx = value.map { it.toInt() }.toIntArray()
        view.requestRenderUpdate()
    }
}
