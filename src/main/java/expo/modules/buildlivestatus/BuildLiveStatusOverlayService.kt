package expo.modules.buildlivestatus

import android.app.NotificationManager
import android.app.Service
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.PixelFormat
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import org.json.JSONObject
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Foreground service that shows the floating build panel over other apps while a session runs.
 * It follows the hub: a change of its session updates the panel, the end of it closes the panel.
 */
class BuildLiveStatusOverlayService : Service(), BuildLiveStatusOverlayCallbacks {
  private var view: BuildLiveStatusOverlayView? = null
  private var params: WindowManager.LayoutParams? = null
  private var display: BuildLiveDisplay? = null
  private var sessionId = ""
  private var dragStartX = 0
  private var dragStartY = 0

  // Hub listeners run on the publishing thread, so every event is handled on main.
  private val listener = BuildLiveStatusEventListener { event -> mainHandler.post { onHubEvent(event) } }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    instance = this
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val session = intent?.getStringExtra(EXTRA_SESSION_JSON)?.let { runCatching { JSONObject(it) }.getOrNull() }
    val id = session?.optString("sessionId").orEmpty()
    val next = BuildLiveStatusStore.displayForSession(this, id) ?: BuildLiveStatusStore.display(session ?: JSONObject())
    // A started foreground service must reach startForeground, even when it stops at once.
    getSystemService(NotificationManager::class.java)?.let(BuildLiveStatusNotifier::ensureOverlayChannel)
    val notification = BuildLiveStatusNotifier.buildOverlayServiceNotification(this, next)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      startForeground(BuildLiveStatusNotifier.OVERLAY_NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
    } else {
      startForeground(BuildLiveStatusNotifier.OVERLAY_NOTIFICATION_ID, notification)
    }
    if (id.isEmpty() || !Settings.canDrawOverlays(this)) {
      stopOverlay()
      return START_NOT_STICKY
    }
    sessionId = id
    show(next)
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    removePanel()
    if (instance === this) instance = null
    super.onDestroy()
  }

  private fun show(next: BuildLiveDisplay) {
    display = next
    view?.let {
      it.update(next)
      return
    }
    val panel = BuildLiveStatusOverlayView(this, this).apply { update(next) }
    val metrics = resources.displayMetrics
    // The panel rows use weights and a horizontal scroller, so the window gets a definite width.
    val panelWidth = min(metrics.widthPixels - dp(24), dp(360)).coerceAtLeast(dp(200))
    panel.measure(
      View.MeasureSpec.makeMeasureSpec(panelWidth, View.MeasureSpec.EXACTLY),
      View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
    )
    val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
    } else {
      @Suppress("DEPRECATION")
      WindowManager.LayoutParams.TYPE_PHONE
    }
    val layout = WindowManager.LayoutParams(
      panelWidth,
      WindowManager.LayoutParams.WRAP_CONTENT,
      type,
      WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
      PixelFormat.TRANSLUCENT,
    ).apply { gravity = Gravity.TOP or Gravity.START }
    val (xRatio, yRatio) = BuildLiveStatusOverlayPrefs.position(this)
    layout.x = (xRatio * maxX(panelWidth)).roundToInt()
    layout.y = (yRatio * maxY(panel.measuredHeight)).roundToInt()
    windowManager().addView(panel, layout)
    view = panel
    params = layout
    BuildLiveStatusEventHub.addListener(listener)
  }

  private fun onHubEvent(event: BuildLiveStatusEvent) {
    when (event) {
      is BuildLiveStatusEvent.SessionChanged -> {
        val session = runCatching { JSONObject(event.sessionJson) }.getOrNull() ?: return
        if (view != null && session.optString("sessionId") == sessionId) show(BuildLiveStatusStore.display(session))
      }
      is BuildLiveStatusEvent.SessionEnded -> if (event.sessionId == sessionId) stopOverlay()
    }
  }

  private fun removePanel() {
    view?.let { windowManager().removeView(it) }
    view = null
    params = null
    BuildLiveStatusEventHub.removeListener(listener)
  }

  private fun stopOverlay() {
    removePanel()
    stopForeground(STOP_FOREGROUND_REMOVE)
    stopSelf()
    if (instance === this) instance = null
  }

  private fun act(action: String) {
    val json = BuildLiveStatusStore.applyAction(this, sessionId, action) ?: return
    show(BuildLiveStatusStore.display(JSONObject(json)))
  }

  override fun onOpen() {
    val link = display?.deepLinkUrl.orEmpty()
    if (link.isEmpty()) return
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link)).apply {
      setPackage(packageName)
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    }
    try {
      startActivity(intent)
    } catch (_: ActivityNotFoundException) {
      // The app declares no activity for this link; the panel stays as it is.
    }
  }

  override fun onPrevious() = act(ACTION_PREVIOUS)

  override fun onNext() = act(ACTION_NEXT)

  override fun onComplete() = act(ACTION_COMPLETE)

  /** Closing dismisses the panel for this session until JS clears it or the session ends. */
  override fun onClose() {
    BuildLiveStatusOverlayPrefs.dismiss(this, sessionId)
    stopOverlay()
  }

  override fun onDragStart() {
    dragStartX = params?.x ?: 0
    dragStartY = params?.y ?: 0
  }

  /** The deltas are totals since the down event. */
  override fun onDrag(deltaX: Int, deltaY: Int) {
    val panel = view ?: return
    val layout = params ?: return
    layout.x = (dragStartX + deltaX).coerceIn(0, maxX(panel.width))
    layout.y = (dragStartY + deltaY).coerceIn(0, maxY(panel.height))
    windowManager().updateViewLayout(panel, layout)
  }

  override fun onDragEnd() {
    val panel = view ?: return
    val layout = params ?: return
    val xRange = maxX(panel.width)
    val yRange = maxY(panel.height)
    BuildLiveStatusOverlayPrefs.savePosition(
      this,
      if (xRange > 0) layout.x.toFloat() / xRange else 0.5f,
      if (yRange > 0) layout.y.toFloat() / yRange else 0f,
    )
  }

  private fun maxX(panelWidth: Int) = (resources.displayMetrics.widthPixels - panelWidth).coerceAtLeast(0)

  private fun maxY(panelHeight: Int) = (resources.displayMetrics.heightPixels - panelHeight).coerceAtLeast(0)

  private fun dp(value: Int) = (value * resources.displayMetrics.density).roundToInt()

  private fun windowManager() = getSystemService(Context.WINDOW_SERVICE) as WindowManager

  companion object {
    private const val EXTRA_SESSION_JSON = "sessionJson"
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /** The running service, set on create and cleared when it stops. */
    @Volatile
    private var instance: BuildLiveStatusOverlayService? = null

    /**
     * Refuses without the overlay permission, for JSON without a sessionId and for a session the
     * user closed the panel of. Checks come first: a started foreground service must go
     * foreground.
     */
    fun start(context: Context, sessionJson: String): Boolean {
      if (!Settings.canDrawOverlays(context)) return false
      val sessionId = runCatching { JSONObject(sessionJson).optString("sessionId") }.getOrNull().orEmpty()
      if (sessionId.isEmpty()) return false
      if (BuildLiveStatusOverlayPrefs.isDismissed(context, sessionId)) return false
      return try {
        val intent = Intent(context, BuildLiveStatusOverlayService::class.java).putExtra(EXTRA_SESSION_JSON, sessionJson)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent) else context.startService(intent)
        true
      } catch (_: Exception) {
        // Background-start limits refuse the start.
        false
      }
    }

    /** Stops the panel only when it shows [sessionId], so a stale stop can't close a newer one. */
    fun stop(sessionId: String) {
      mainHandler.post { instance?.takeIf { it.sessionId == sessionId }?.stopOverlay() }
    }
  }
}
