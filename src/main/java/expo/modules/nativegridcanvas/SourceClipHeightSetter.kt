/*
 * Stores the source clip height as Float and schedules an image reload rather than a redraw.
 */
package expo.modules.nativegridcanvas

internal object SourceClipHeightSetter : (NativeGridCanvasView, Double) -> Unit {
    override fun invoke(view: NativeGridCanvasView, value: Double) {
        view.sourceClipHeight = value.toFloat()
        view.scheduleImageReload()
    }
}
