/*
 * Sets boxMaxRow and requests a redraw, but ignores the value while isBoxInteracting reports true.
 */
package expo.modules.nativegridcanvas

internal object BoxMaxRowSetter : (NativeGridCanvasView, Int) -> Unit {
    override fun invoke(view: NativeGridCanvasView, value: Int) {
        if (view.isBoxInteracting()) return
        view.boxMaxRow = value
        view.requestRenderUpdate()
    }
}
