/*
 * Converts the Double solid width to Float for guideSolidWidth, then requests a redraw.
 */
package expo.modules.nativegridcanvas

internal object GuideSolidWidthSetter : (NativeGridCanvasView, Double) -> Unit {
    override fun invoke(view: NativeGridCanvasView, value: Double) {
        view.guideSolidWidth = value.toFloat()
        view.requestRenderUpdate()
    }
}
