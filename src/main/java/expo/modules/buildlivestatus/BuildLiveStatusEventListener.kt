/*
 * Callback the event hub invokes for each published event; it can be written as a lambda.
 */
package expo.modules.buildlivestatus

fun interface BuildLiveStatusEventListener {
    fun onEvent(event: BuildLiveStatusEvent)
}
