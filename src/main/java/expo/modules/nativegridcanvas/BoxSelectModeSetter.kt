package expo.modules.nativegridcanvas

internal object BoxSelectModeSetter : (NativeGridCanvasView, String) -> Unit {
    override fun invoke(view: NativeGridCanvasView, value: String) {
        view.setBoxSelectMode(value)
        // An empty mode resets all four box bounds to -1 before redrawing.
        if (value.isEmpty()) {
            view.setBoxMinRow(-1)
            view.setBoxMaxRow(-1)
            view.setBoxMinCol(-1)
            view.setBoxMaxCol(-1)
        }
        view.requestRenderUpdate()
    }
}
