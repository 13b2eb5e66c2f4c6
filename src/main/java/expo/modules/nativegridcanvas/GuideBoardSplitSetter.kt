/*
 * Logs the previous and new split flag before storing it, then requests a render update and calls
 * bounceBack.
 */
package expo.modules.nativegridcanvas

import android.util.Log

internal object GuideBoardSplitSetter : Function2<NativeGridCanvasView, Boolean, Unit> {
  override fun invoke(view: NativeGridCanvasView, value: Boolean) {
    Log.d("NativeGridCanvas", "prop guideBoardSplit: ${view.guideBoardSplit}→$value")
    view.guideBoardSplit = value
    view.requestRenderUpdate()
    view.bounceBack()
  }
}
