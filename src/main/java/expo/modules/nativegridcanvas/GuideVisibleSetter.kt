/*
 * Stores the guideVisible flag from the prop, then requests a redraw.
 */
package expo.modules.nativegridcanvas

internal object GuideVisibleSetter : (NativeGridCanvasView, Boolean) -> Unit {
    override fun invoke(view: NativeGridCanvasView, value: Boolean) {
        view.guideVisible = value
        view.requestRenderUpdate()
    }
}
