package expo.modules.nativegridcanvas

internal object SourceClipYSetter : (NativeGridCanvasView, Double) -> Unit {
    override fun invoke(view: NativeGridCanvasView, value: Double) {
        view.setSourceClipY(value.toFloat())
        // Clip Y changes the source region, so the image reloads.
        view.scheduleImageReload()
    }
}
