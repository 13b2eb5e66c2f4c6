/*
 * Stores imageUri and schedules an image reload instead of a plain redraw.
 */
package expo.modules.nativegridcanvas

internal object ImageUriSetter : (NativeGridCanvasView, String) -> Unit {
    override fun invoke(view: NativeGridCanvasView, value: String) {
        view.imageUri = value
        view.scheduleImageReload()
    }
}
