/*
 * Runs a React Native headless JS task for a session update and hands the session JSON to
 * listeners through the event hub. dispatch starts the service with the JSON and a revision as
 * intent extras. onStartCommand queues the JSON, and getTaskConfig builds the task from the
 * revision alone. When a task starts, the oldest queued JSON is published as a SessionChanged
 * event marked as a native action, so queued sessions go out in first-in, first-out order.
 */
package expo.modules.buildlivestatus

import android.content.Context
import android.content.Intent
import android.util.Log
import com.facebook.react.HeadlessJsTaskService
import com.facebook.react.bridge.Arguments
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import java.util.ArrayDeque

class BuildLiveStatusBackgroundTaskService : HeadlessJsTaskService() {
    /**
     * Session JSON strings waiting for their headless task to start; each task start removes one.
     */
    private val pendingSessionEvents = ArrayDeque<String>()

    override fun getTaskConfig(intent: Intent?): HeadlessJsTaskConfig? {
        // A missing intent or a missing revision gives INVALID_REVISION, and returning no config
        // means no task runs.
        val revision = intent?.getLongExtra(EXTRA_REVISION, INVALID_REVISION) ?: INVALID_REVISION
        if (revision == INVALID_REVISION) {
            return null
        }

        val data = Arguments.createMap().apply {
            putDouble(EXTRA_REVISION, revision.toDouble())
        }

        // The task is also allowed to run while the app is in the foreground
        return HeadlessJsTaskConfig(TASK_KEY, data, TASK_TIMEOUT_MS, true)
    }

    override fun onHeadlessJsTaskStart(taskId: Int) {
        super.onHeadlessJsTaskStart(taskId)
        val sessionJson = pendingSessionEvents.pollFirst() ?: return
        BuildLiveStatusEventHub.publish(BuildLiveStatusEvent.SessionChanged(sessionJson, nativeAction = true))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val sessionJson = intent?.getStringExtra(EXTRA_SESSION_JSON)
        // Null or empty JSON stops here, so nothing is queued and no task starts.
        if (sessionJson.isNullOrEmpty()) {
            return START_NOT_STICKY
        }

        pendingSessionEvents.addLast(sessionJson)
        return super.onStartCommand(intent, flags, startId)
    }

    companion object {
        private const val TASK_KEY = "BuildLiveStatusBleSend"
        private const val EXTRA_SESSION_JSON = "sessionJson"
        private const val EXTRA_REVISION = "revision"
        private const val TAG = "BuildLiveBackground"
        private const val INVALID_REVISION = Long.MIN_VALUE
        private const val TASK_TIMEOUT_MS = 120_000L

        fun dispatch(
            context: Context,
            sessionJson: String,
            revision: Long,
        ): Boolean {
            val appContext = context.applicationContext
            val intent = Intent(appContext, BuildLiveStatusBackgroundTaskService::class.java).apply {
                putExtra(EXTRA_SESSION_JSON, sessionJson)
                putExtra(EXTRA_REVISION, revision)
            }

            return try {
                // A null result means no service was started, so the call returns false and takes
                // no wake lock.
                if (appContext.startService(intent) == null) {
                    false
                } else {
                    HeadlessJsTaskService.acquireWakeLockNow(appContext)
                    true
                }
            } catch (error: Throwable) {
                Log.e(TAG, "Unable to start BLE background task", error)
                false
            }
        }
    }
}
