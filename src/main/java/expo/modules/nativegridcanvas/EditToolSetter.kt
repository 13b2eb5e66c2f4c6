/*
 * Stores editTool only; unlike most setters here, it requests no redraw.
 */
package expo.modules.nativegridcanvas

internal object EditToolSetter : (NativeGridCanvasView, String) -> Unit {
    override fun invoke(view: NativeGridCanvasView, value: String) {
        view.editTool = value
    }
}
