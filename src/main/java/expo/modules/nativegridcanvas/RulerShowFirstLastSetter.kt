/*
 * Stores the rulerShowFirstLast flag from the prop, then requests a redraw.
 */
package expo.modules.nativegridcanvas

internal object RulerShowFirstLastSetter : (NativeGridCanvasView, Boolean) -> Unit {
    override fun invoke(view: NativeGridCanvasView, value: Boolean) {
        view.rulerShowFirstLast = value
        view.requestRenderUpdate()
    }
}
