/*
 * Process-wide broadcaster that calls each registered listener on the publishing thread; the
 * copy-on-write set ignores duplicate listeners and tolerates changes during publish.
 */
package expo.modules.buildlivestatus

import java.util.concurrent.CopyOnWriteArraySet

object BuildLiveStatusEventHub {
    private val listeners = CopyOnWriteArraySet<BuildLiveStatusEventListener>()

    fun addListener(listener: BuildLiveStatusEventListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: BuildLiveStatusEventListener) {
        listeners.remove(listener)
    }

    fun publish(event: BuildLiveStatusEvent) {
        listeners.forEach { it.onEvent(event) }
    }
}
