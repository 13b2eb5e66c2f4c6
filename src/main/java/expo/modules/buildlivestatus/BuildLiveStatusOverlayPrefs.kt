/*
 * Stores the overlay position as screen-fraction ratios and one dismissed session id in private
 * SharedPreferences. Ratios are clamped to 0..1 on both write and read, defaulting to x 0.5 and y
 * 0.18. Only one dismissal is held at a time, so dismissing a new session overwrites the old one.
 * Writes use apply, which does not block the caller.
 */
package expo.modules.buildlivestatus

import android.content.Context

object BuildLiveStatusOverlayPrefs {
  private const val PREFS_NAME = "build-live-status-overlay"
  private const val DISMISSED_SESSION_KEY = "dismissed-session-id"
  private const val POSITION_X_KEY = "position-x-ratio"
  private const val POSITION_Y_KEY = "position-y-ratio"

  fun position(context: Context): Pair<Float, Float> {
    val prefs = prefs(context)
    // Clamping on read also bounds values that were written without going through savePosition.
    val x = prefs.getFloat(POSITION_X_KEY, 0.5f).coerceIn(0f, 1f)
    val y = prefs.getFloat(POSITION_Y_KEY, 0.18f).coerceIn(0f, 1f)
    return Pair(x, y)
  }

  fun savePosition(context: Context, xRatio: Float, yRatio: Float) {
    prefs(context).edit()
      .putFloat(POSITION_X_KEY, xRatio.coerceIn(0f, 1f))
      .putFloat(POSITION_Y_KEY, yRatio.coerceIn(0f, 1f))
      .apply()
  }

  fun dismiss(context: Context, sessionId: String) {
    prefs(context).edit().putString(DISMISSED_SESSION_KEY, sessionId).apply()
  }

  fun clearDismissal(context: Context) {
    prefs(context).edit().remove(DISMISSED_SESSION_KEY).apply()
  }

  /**
   * Clears only when the stored dismissal matches sessionId, so a dismissal for a different
   * session is kept.
   */
  fun clearDismissal(context: Context, sessionId: String) {
    if (isDismissed(context, sessionId)) {
      clearDismissal(context)
    }
  }

  fun isDismissed(context: Context, sessionId: String): Boolean {
    // When no dismissal is stored, the stored value is null and never equals a session id, so the
    // result is false.
    return prefs(context).getString(DISMISSED_SESSION_KEY, null) == sessionId
  }

  private fun prefs(context: Context) =
    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
