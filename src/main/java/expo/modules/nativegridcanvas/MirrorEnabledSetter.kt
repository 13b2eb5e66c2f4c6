/*
 * Stores the mirrorEnabled flag from the prop, then requests a redraw.
 */
package expo.modules.nativegridcanvas

internal object MirrorEnabledSetter : (NativeGridCanvasView, Boolean) -> Unit {
    override fun invoke(view: NativeGridCanvasView, value: Boolean) {
        view.mirrorEnabled = value
        view.requestRenderUpdate()
    }
}
