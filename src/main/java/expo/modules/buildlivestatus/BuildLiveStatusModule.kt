/*
 * Exposes build live-status controls to JavaScript as an Expo module: overlay permission checks,
 * overlay start/stop, and session sync/consume/end delegated to a shared store. On create, it
 * subscribes a listener to BuildLiveStatusEventHub; on destroy, it unsubscribes. Session changes
 * arriving through the hub are re-emitted to JavaScript as onSessionChanged events.
 */
package expo.modules.buildlivestatus

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class BuildLiveStatusModule : Module() {
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Only SessionChanged events whose nativeAction flag is set reach JavaScript; SessionEnded and
   * non-native changes are dropped.
   */
  private val eventListener = BuildLiveStatusEventListener { event ->
    when (event) {
      is BuildLiveStatusEvent.SessionChanged -> {
        if (!event.nativeAction) return@BuildLiveStatusEventListener
        // Emission is posted to the main looper, so it never runs on the thread that notified the
        // listener.
        mainHandler.post {
          sendEvent(
            ON_SESSION_CHANGED,
            mapOf("session" to event.sessionJson)
          )
        }
      }
      is BuildLiveStatusEvent.SessionEnded -> Unit
    }
  }

  override fun definition() =
    ModuleDefinition {
      Name("BuildLiveStatus")
      Events(ON_SESSION_CHANGED)

      OnCreate {
        // Registration is paired with removal in OnDestroy, so the hub stops calling into a
        // destroyed module.
        BuildLiveStatusEventHub.addListener(eventListener)
      }

      OnDestroy {
        BuildLiveStatusEventHub.removeListener(eventListener)
      }

      Function("supportsSessionEvents") { true }

      Function("finishSessionEvent") { _: Double ->
        // Intentionally a no-op on Android.
      }

      Function("supportsOverlay") { true }

      Function("canDrawOverlay") {
        // Without a React context this reports false instead of failing.
        val context = appContext.reactContext ?: return@Function false
        Settings.canDrawOverlays(context)
      }

      Function("openOverlaySettings") {
        val context = appContext.reactContext ?: return@Function null
        // The package URI targets this app's own overlay permission screen; NEW_TASK lets the
        // start happen from a non-activity context.
        val intent = Intent(
          Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
          Uri.parse("package:" + context.packageName)
        ).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
        // If that screen can't be opened, general settings are opened instead; a failure there
        // propagates.
        try {
          context.startActivity(intent)
        } catch (_: Throwable) {
          context.startActivity(
            Intent(Settings.ACTION_SETTINGS).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
          )
        }
      }

      Function("clearOverlayDismissal") {
        appContext.reactContext?.let(BuildLiveStatusOverlayPrefs::clearDismissal)
      }

      Function("startOverlay") { sessionJson: String ->
        val context = appContext.reactContext ?: return@Function false
        BuildLiveStatusOverlayService.start(context, sessionJson)
      }

      Function("stopOverlay") { sessionId: String ->
        BuildLiveStatusOverlayService.stop(sessionId)
      }

      // Each store call is skipped and resolves to null when no React context exists.
      AsyncFunction("syncSession") { sessionJson: String ->
        appContext.reactContext?.let { context ->
          BuildLiveStatusStore.sync(context, sessionJson)
        }
      }

      AsyncFunction("consumeSession") { sessionId: String ->
        appContext.reactContext?.let { context ->
          BuildLiveStatusStore.consume(context, sessionId)
        }
      }

      AsyncFunction("endSession") { sessionId: String ->
        appContext.reactContext?.let { context ->
          BuildLiveStatusStore.end(context, sessionId)
        }
      }
    }

  companion object {
    private const val ON_SESSION_CHANGED = "onSessionChanged"
  }
}
