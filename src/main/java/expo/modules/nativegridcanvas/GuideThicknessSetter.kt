/*
 * Stores the thickness string as given, then requests a render update.
 */
package expo.modules.nativegridcanvas

internal object GuideThicknessSetter : Function2<NativeGridCanvasView, String, Unit> {
  override fun invoke(view: NativeGridCanvasView, value: String) {
    view.guideThickness = value
    view.requestRenderUpdate()
  }
}
