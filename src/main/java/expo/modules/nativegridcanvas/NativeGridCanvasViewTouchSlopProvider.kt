/*
 * Returns the scaled touch slop for the given context in pixels, as a Float read from
 * ViewConfiguration on each call.
 */
package expo.modules.nativegridcanvas

import android.content.Context
import android.view.ViewConfiguration

internal class NativeGridCanvasViewTouchSlopProvider(private val context: Context) :
  () -> Float {
  override fun invoke(): Float = ViewConfiguration.get(context).scaledTouchSlop.toFloat()
}
