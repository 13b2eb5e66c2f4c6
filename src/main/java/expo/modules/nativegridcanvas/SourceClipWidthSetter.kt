/*
 * Stores the source clip width as Float and schedules an image reload rather than a redraw.
 */
package expo.modules.nativegridcanvas

internal object SourceClipWidthSetter : (NativeGridCanvasView, Double) -> Unit {
    override fun invoke(view: NativeGridCanvasView, value: Double) {
        view.sourceClipWidth = value.toFloat()
        view.scheduleImageReload()
    }
}
