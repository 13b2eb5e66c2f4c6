/*
 * Sets the view's hasBuildPlan flag, then requests a render update.
 */
package expo.modules.nativegridcanvas

internal object HasBuildPlanSetter : Function2<NativeGridCanvasView, Boolean, Unit> {
  override fun invoke(view: NativeGridCanvasView, value: Boolean) {
    view.hasBuildPlan = value
    view.requestRenderUpdate()
  }
}
