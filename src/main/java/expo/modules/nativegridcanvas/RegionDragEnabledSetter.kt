/*
 * Stores the flag as regionDragEnabled; unlike the mode setters, it does not call
 * requestRenderUpdate afterward.
 */
package expo.modules.nativegridcanvas

internal object RegionDragEnabledSetter : (NativeGridCanvasView, Boolean) -> Unit {
  override fun invoke(view: NativeGridCanvasView, enabled: Boolean) {
    view.regionDragEnabled = enabled
  }
}
