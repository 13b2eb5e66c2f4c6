/*
 * Logs the previous and new board width before storing it, then requests a render update and calls
 * bounceBack.
 */
package expo.modules.nativegridcanvas

import android.util.Log

internal object GuideBoardWidthSetter : Function2<NativeGridCanvasView, Int, Unit> {
  override fun invoke(view: NativeGridCanvasView, value: Int) {
    Log.d("NativeGridCanvas", "prop guideBoardWidth: ${view.guideBoardWidth}→$value")
    view.guideBoardWidth = value
    view.requestRenderUpdate()
    view.bounceBack()
  }
}
