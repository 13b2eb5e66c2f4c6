package expo.modules.nativegridcanvas

internal object SourceClipXSetter : (NativeGridCanvasView, Double) -> Unit {
    override fun invoke(view: NativeGridCanvasView, value: Double) {
        view.setSourceClipX(value.toFloat())
        // Clip X changes the source region, so the image reloads.
        view.scheduleImageReload()
    }
}
