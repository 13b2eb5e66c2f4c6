/*
 * Logs the old and new guideBoardHeight, stores the new value, requests a redraw, then calls
 * bounceBack.
 */
package expo.modules.nativegridcanvas

import android.util.Log

internal object GuideBoardHeightSetter : (NativeGridCanvasView, Int) -> Unit {
    override fun invoke(view: NativeGridCanvasView, value: Int) {
        Log.d("NativeGridCanvas", "prop guideBoardHeight: ${view.guideBoardHeight}→$value")
        view.guideBoardHeight = value
        view.requestRenderUpdate()
        view.bounceBack()
    }
}
