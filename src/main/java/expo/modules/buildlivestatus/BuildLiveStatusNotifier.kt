/*
 * Builds and posts the ongoing progress notification for a build session, plus a quiet
 * notification for the overlay service. show returns early on Android 13+ when notification
 * permission is missing. Otherwise it creates the channel if needed and posts under one fixed id,
 * so each call replaces the previous notification; cancel removes it. Content comes from a
 * BuildLiveDisplay: the current and next batches fill the title and text, batch index and percent
 * fill the subtext and progress bar, and three actions broadcast to BuildLiveStatusReceiver with
 * the session id. Callers of buildOverlayServiceNotification must call ensureOverlayChannel first
 * on Android 8+.
 */
package expo.modules.buildlivestatus

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.os.Bundle

object BuildLiveStatusNotifier {
  const val CHANNEL_ID = "build-live-status"
  const val NOTIFICATION_ID = 87031
  const val OVERLAY_CHANNEL_ID = "build-live-overlay-service-v1"
  const val OVERLAY_NOTIFICATION_ID = 87032

  fun show(context: Context, display: BuildLiveDisplay) {
    // On Android 13+ a missing permission makes the call a silent no-op; no permission request is
    // made here.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      val granted = context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
        PackageManager.PERMISSION_GRANTED
      if (!granted) {
        return
      }
    }

    val manager = context.getSystemService(NotificationManager::class.java) ?: return
    // On Android 8+ a notification needs an existing channel, so the channel is created before
    // notify; ensureChannel returns early once it exists.
    ensureChannel(manager)
    // Reusing NOTIFICATION_ID turns repeated calls into in-place updates, and setOnlyAlertOnce
    // keeps those updates from alerting again.
    manager.notify(NOTIFICATION_ID, buildNotification(context, display))
  }

  fun cancel(context: Context) {
    context.getSystemService(NotificationManager::class.java)?.cancel(NOTIFICATION_ID)
  }

  internal fun buildOverlayServiceNotification(
    context: Context,
    display: BuildLiveDisplay
  ): Notification {
    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Notification.Builder(context, OVERLAY_CHANNEL_ID)
    } else {
      Notification.Builder(context)
    }

    builder
      .setSmallIcon(resolveSmallIcon(context))
      .setContentTitle("桌面灵动岛运行中")
      .setContentText("点击返回开拼页面")
      .setCategory(Notification.CATEGORY_SERVICE)
      .setVisibility(Notification.VISIBILITY_SECRET)
      .setOnlyAlertOnce(true)
      .setOngoing(true)
      .setShowWhen(false)
      .setLocalOnly(true)
      .setContentIntent(contentIntent(context, display))

    // Before Android 8 there is no channel to carry importance, so low priority and zero defaults
    // (no sound, vibration or lights) go on the builder itself.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      builder.setPriority(Notification.PRIORITY_LOW).setDefaults(0)
    }

    return builder.build()
  }

  internal fun buildNotification(context: Context, display: BuildLiveDisplay): Notification {
    val accent = parseColor(display.accentHex)
    val currentCode = formatCodes(display.current)
    val nextCode = formatCodes(display.next)
    // A null batch gives count 0, but the title and text only show counts when the batch has
    // codes.
    val currentCount = display.current?.count ?: 0
    val nextCount = display.next?.count ?: 0
    // Example: codes A and B with count 12 give a title of the form "… A+B · 12 …"; no codes
    // selects the fallback string.
    val title = if (currentCode.isEmpty()) {
      "开拼中"
    } else {
      "当前 $currentCode · $currentCount 颗"
    }
    val text = if (nextCode.isEmpty()) {
      "暂无下一个色号"
    } else {
      "下一个 $nextCode · $nextCount 颗"
    }
    // Example: batchIndex 3, batchTotal 10, progressPercent 45 yields "… · 3/10 · 45%".
    val subText = "开拼中 · ${display.batchIndex}/${display.batchTotal} · ${display.progressPercent}%"

    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Notification.Builder(context, CHANNEL_ID)
    } else {
      @Suppress("DEPRECATION")
      Notification.Builder(context)
    }

    builder
      .setSmallIcon(resolveSmallIcon(context))
      .setContentTitle(title)
      .setContentText(text)
      .setSubText(subText)
      .setProgress(100, display.progressPercent, false)
      .setColor(accent)
      .setCategory(Notification.CATEGORY_PROGRESS)
      .setVisibility(Notification.VISIBILITY_PUBLIC)
      .setOnlyAlertOnce(true)
      .setOngoing(true)
      .setShowWhen(false)
      .setContentIntent(contentIntent(context, display))
      .addAction(action(context, display, "expo.modules.buildlivestatus.PREVIOUS", "上一个"))
      .addAction(action(context, display, "expo.modules.buildlivestatus.COMPLETE", "标记完成"))
      .addAction(action(context, display, "expo.modules.buildlivestatus.NEXT", "下一个"))

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      builder.setColorized(false)
    }

    // The literal 36 is used because the SDK 35 build has no named constant for it.
    if (Build.VERSION.SDK_INT >= 36) {
      // Example: first code "A1" with count 37 gives "A1 37"; the result is cut to 12 characters,
      // and with no current batch it is empty.
      val shortText = listOfNotNull(
        display.current?.codes?.firstOrNull()?.code,
        display.current?.count?.toString()
      )
        .joinToString(" ")
        .take(12)
      // Both members are API 36; this build compiles against SDK 35, so they are reached by name.
      runCatching {
        Notification.Builder::class.java.getMethod("setShortCriticalText", String::class.java).invoke(builder, shortText)
      }
      // The extra is set by its raw key, because the matching builder API is not in SDK 35.
      builder.addExtras(
        Bundle().apply {
          putBoolean("android.requestPromotedOngoing", true)
        }
      )
    }

    return builder.build()
  }

  private fun contentIntent(context: Context, display: BuildLiveDisplay): PendingIntent? {
    // An empty deep link leaves the notification with no tap action.
    if (display.deepLinkUrl.isEmpty()) {
      return null
    }

    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(display.deepLinkUrl)).apply {
      // Restricting the package keeps the VIEW intent from resolving to another app's activity.
      setPackage(context.packageName)
      // CLEAR_TOP with SINGLE_TOP brings back an existing instance of the target activity instead
      // of stacking a new one.
      flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
    }
    val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    // FLAG_UPDATE_CURRENT swaps in the newest deep link on an existing PendingIntent, and
    // IMMUTABLE stops the receiver of the PendingIntent from altering it.
    return PendingIntent.getActivity(context, 4, intent, flags)
  }

  private fun action(
    context: Context,
    display: BuildLiveDisplay,
    action: String,
    label: String
  ): Notification.Action {
    val intent = Intent(context, BuildLiveStatusReceiver::class.java).apply {
      this.action = action
      putExtra("sessionId", display.sessionId)
    }
    // Any action string not listed here, NEXT included, maps to 3.
    val requestCode = when (action) {
      "expo.modules.buildlivestatus.PREVIOUS" -> 1
      "expo.modules.buildlivestatus.COMPLETE" -> 2
      else -> 3
    }
    val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    // FLAG_UPDATE_CURRENT replaces the sessionId extra on an existing PendingIntent, so buttons
    // always carry the latest session.
    val pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, flags)

    return Notification.Action.Builder(
      Icon.createWithResource(context, resolveSmallIcon(context)),
      label,
      pendingIntent
    ).build()
  }

  /**
   * Shows at most two codes plus a count of the rest: [A,B,C,D] gives "A+B+2", [A,B] gives "A+B",
   * and null or empty gives "".
   */
  private fun formatCodes(batch: BuildLiveBatch?): String {
    if (batch == null || batch.codes.isEmpty()) {
      return ""
    }

    val first = batch.codes.take(2).joinToString("+") { it.code }
    return if (batch.codes.size > 2) "$first+${batch.codes.size - 2}" else first
  }

  /**
   * Any string that Color.parseColor rejects falls back to one fixed RGB accent.
   */
  private fun parseColor(hex: String): Int {
    return try {
      Color.parseColor(hex)
    } catch (_: IllegalArgumentException) {
      Color.rgb(99, 82, 232)
    }
  }

  /**
   * getIdentifier returns 0 when the app has no drawable with that name, and the system info icon
   * is used instead; the action buttons also use this icon.
   */
  private fun resolveSmallIcon(context: Context): Int {
    val drawableId = context.resources.getIdentifier(
      "notification_icon",
      "drawable",
      context.packageName
    )
    return if (drawableId != 0) drawableId else android.R.drawable.ic_dialog_info
  }

  /**
   * Returns early when the channel already exists, so later changes to these settings do not reach
   * a channel that is already installed.
   */
  internal fun ensureChannel(manager: NotificationManager) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return
    }

    if (manager.getNotificationChannel(CHANNEL_ID) != null) {
      return
    }

    val channel = NotificationChannel(
      CHANNEL_ID,
      "开拼实时进度",
      NotificationManager.IMPORTANCE_LOW
    ).apply {
      description = "在锁屏和状态栏持续显示当前开拼色号与进度"
      setSound(null, null)
      enableVibration(false)
      setShowBadge(false)
      lockscreenVisibility = Notification.VISIBILITY_PUBLIC
    }

    manager.createNotificationChannel(channel)
  }

  /**
   * Same create-once pattern as ensureChannel, but with SECRET lock-screen visibility so the
   * service notification is hidden there.
   */
  internal fun ensureOverlayChannel(manager: NotificationManager) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return
    }

    if (manager.getNotificationChannel(OVERLAY_CHANNEL_ID) != null) {
      return
    }

    val channel = NotificationChannel(
      OVERLAY_CHANNEL_ID,
      "桌面灵动岛后台服务",
      NotificationManager.IMPORTANCE_LOW
    ).apply {
      description = "桌面灵动岛显示期间用于维持后台运行的静默通知"
      setSound(null, null)
      enableVibration(false)
      setShowBadge(false)
      lockscreenVisibility = Notification.VISIBILITY_SECRET
    }

    manager.createNotificationChannel(channel)
  }
}
