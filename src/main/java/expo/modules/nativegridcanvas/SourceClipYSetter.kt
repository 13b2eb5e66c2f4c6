/*
 * Stores the source clip Y as Float and schedules an image reload rather than a redraw.
 */
package expo.modules.nativegridcanvas

internal object SourceClipYSetter : (NativeGridCanvasView, Double) -> Unit {
    override fun invoke(view: NativeGridCanvasView, value: Double) {
        view.sourceClipY = value.toFloat()
        view.scheduleImageReload()
    }
}
