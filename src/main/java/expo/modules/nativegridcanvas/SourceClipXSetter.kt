/*
 * Stores the source clip X as Float and schedules an image reload rather than a redraw.
 */
package expo.modules.nativegridcanvas

internal object SourceClipXSetter : (NativeGridCanvasView, Double) -> Unit {
    override fun invoke(view: NativeGridCanvasView, value: Double) {
        view.sourceClipX = value.toFloat()
        view.scheduleImageReload()
    }
}
