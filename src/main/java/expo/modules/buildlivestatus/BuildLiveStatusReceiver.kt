package expo.modules.buildlivestatus

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Routes the three panel actions to the store. Intents without a sessionId, without an action, or
 * with any other action are ignored.
 */
class BuildLiveStatusReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    val sessionId = intent.getStringExtra("sessionId")
      ?: return
    val action = intent.action ?: return
    if (
      action != "expo.modules.buildlivestatus.PREVIOUS" &&
      action != "expo.modules.buildlivestatus.COMPLETE" &&
      action != "expo.modules.buildlivestatus.NEXT"
    ) {
      return
    }

    BuildLiveStatusStore.applyAction(context.applicationContext, sessionId, action)
  }
}
