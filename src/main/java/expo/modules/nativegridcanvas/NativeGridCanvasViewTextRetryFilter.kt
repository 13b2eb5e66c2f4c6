package expo.modules.nativegridcanvas

/** Matches entries whose timestamp is at or before the captured [now]. */
private class NativeGridCanvasViewTextRetryFilter(private val now: Long) :
  (Map.Entry<String, Long>) -> Boolean {
  /**
   * now is fixed at construction, so all entries meet one instant.
   */
  override fun invoke(entry: Map.Entry<String, Long>): Boolean = entry.value <= now
}
