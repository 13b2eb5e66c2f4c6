/*
 * Sets boxMinCol and requests a redraw, but ignores the value while isBoxInteracting reports true.
 */
package expo.modules.nativegridcanvas

internal object BoxMinColSetter : (NativeGridCanvasView, Int) -> Unit {
    override fun invoke(view: NativeGridCanvasView, value: Int) {
        if (view.isBoxInteracting()) return
        view.boxMinCol = value
        view.requestRenderUpdate()
    }
}
