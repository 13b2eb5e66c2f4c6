/*
 * Stores dataVersion before calling onDataVersionChanged, so the handler sees the new value.
 */
package expo.modules.nativegridcanvas

internal object DataVersionSetter : (NativeGridCanvasView, Int) -> Unit {
    override fun invoke(view: NativeGridCanvasView, value: Int) {
        view.dataVersion = value
        view.onDataVersionChanged()
    }
}
