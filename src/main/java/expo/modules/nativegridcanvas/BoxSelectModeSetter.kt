/*
 * Stores the box selection mode and requests a redraw; an empty mode also resets all four box
 * bounds to -1, with no isBoxInteracting check.
 */
package expo.modules.nativegridcanvas

internal object BoxSelectModeSetter : (NativeGridCanvasView, String) -> Unit {
    override fun invoke(view: NativeGridCanvasView, value: String) {
        view.boxSelectMode = value
        if (value.isEmpty()) {
            view.boxMinRow = -1
            view.boxMaxRow = -1
            view.boxMinCol = -1
            view.boxMaxCol = -1
        }
        view.requestRenderUpdate()
    }
}
