/*
 * Stores the highResGridTextEnabled flag from the prop, then requests a redraw.
 */
package expo.modules.nativegridcanvas

internal object HighResGridTextEnabledSetter : (NativeGridCanvasView, Boolean) -> Unit {
    override fun invoke(view: NativeGridCanvasView, value: Boolean) {
        view.highResGridTextEnabled = value
        view.requestRenderUpdate()
    }
}
