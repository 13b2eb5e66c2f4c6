/*
 * Events the hub broadcasts: a changed session as JSON, or the id of an ended session.
 */
package expo.modules.buildlivestatus

sealed interface BuildLiveStatusEvent {
    data class SessionChanged(val sessionJson: String, val nativeAction: Boolean) : BuildLiveStatusEvent
    data class SessionEnded(val sessionId: String) : BuildLiveStatusEvent
}
