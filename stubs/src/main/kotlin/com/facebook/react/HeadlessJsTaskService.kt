// Stand-in for React Native's headless JS task service. There is no JS engine here: starting a
// task gives it an id, records it in startedTasks and calls onHeadlessJsTaskStart.
package com.facebook.react

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.PowerManager
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import java.util.concurrent.CopyOnWriteArrayList

abstract class HeadlessJsTaskService : Service() {
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    getTaskConfig(intent)?.let(::startTask)
    return START_NOT_STICKY
  }

  override fun onBind(intent: Intent): IBinder? = null

  protected open fun getTaskConfig(intent: Intent?): HeadlessJsTaskConfig? = null

  protected fun startTask(config: HeadlessJsTaskConfig) {
    acquireWakeLockNow(this)
    val taskId = synchronized(startedTasks) { startedTasks.size + 1 }
    startedTasks += config
    onHeadlessJsTaskStart(taskId)
  }

  open fun onHeadlessJsTaskStart(taskId: Int) {}

  companion object {
    /** Every task started in this process, in order. */
    val startedTasks = CopyOnWriteArrayList<HeadlessJsTaskConfig>()
    private var wakeLock: PowerManager.WakeLock? = null

    @JvmStatic
    fun acquireWakeLockNow(context: Context) {
      if (wakeLock?.isHeld == true) return
      val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
      wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, HeadlessJsTaskService::class.java.canonicalName)
        .apply { setReferenceCounted(false); acquire() }
    }
  }
}
