package expo.modules.host

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.opengl.GLSurfaceView
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowSettings
import java.io.File
import java.time.Duration
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * The host's part, as Expo and Android would do it: an application and an activity, the modules
 * that expo-module.config.json lists, created as autolinking does, and the OS running started
 * services and delivering broadcasts. Each result, rejection and event becomes one JSON line.
 */
class Host(private val out: (String) -> Unit = ::println) {
  val app: Application = RuntimeEnvironment.getApplication()
  var activityController: ActivityController<Activity> = Robolectric.buildActivity(Activity::class.java).setup()
  val activity: Activity get() = activityController.get()
  val appContext = AppContext(app).also { it.currentActivity = activity }
  val events = ConcurrentLinkedQueue<Pair<String, Map<String, Any?>>>()
  private val services = mutableMapOf<ComponentName, ServiceController<out Service>>()
  private val surfaces = mutableListOf<GLSurfaceView.Renderer>()

  init {
    // Frames come as the clock advances, and each frame the GL surfaces draw (see drawSurfaces).
    ShadowChoreographer.setPaused(true)
    // The user has allowed the app's notifications.
    shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
    appContext.eventListener = { source, name, body ->
      @Suppress("UNCHECKED_CAST")
      val map = (body as? Map<String, Any?>) ?: emptyMap()
      events += name to map
      out(json(mapOf("source" to source, "event" to name, "body" to map)))
    }
    val config = JSONObject(File("expo-module.config.json").readText())
    val modules = config.getJSONObject("android").getJSONArray("modules")
    for (i in 0 until modules.length()) {
      appContext.registerModule(Class.forName(modules.getString(i)).getDeclaredConstructor().newInstance() as Module)
    }
  }

  /** Runs the main looper until [done] holds, as the app's main thread would. */
  fun idleUntil(timeoutMs: Long = 120_000, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!done()) {
      check(System.currentTimeMillis() < deadline) { "timed out" }
      shadowOf(Looper.getMainLooper()).idle()
      runStartedServices()
      Thread.sleep(2)
    }
    idle()
  }

  fun idle() {
    val looper = shadowOf(Looper.getMainLooper())
    looper.idle()
    runStartedServices()
    // One frame, so that view traversals run and release the messages queued behind them.
    advance(16)
  }

  /** Lets [ms] of main-thread time pass: posted work and frames due by then run. */
  fun advance(ms: Long) {
    var left = ms
    while (left > 0) {
      val step = minOf(left, 16L)
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
      drawSurfaces()
      left -= step
    }
    runStartedServices()
  }

  /** The GL thread's part, which Robolectric has no surface for: each GL view's renderer draws. */
  fun drawSurfaces() = surfaces.forEach { it.onDrawFrame(null) }

  /** Gives the GL views under [view] a surface of their size, as the window would. */
  private fun attachSurfaces(view: View) {
    if (view is GLSurfaceView) {
      val field = GLSurfaceView::class.java.getDeclaredField("mRenderer").apply { isAccessible = true }
      val renderer = field.get(view) as GLSurfaceView.Renderer
      renderer.onSurfaceCreated(null, null)
      renderer.onSurfaceChanged(null, view.width, view.height)
      surfaces += renderer
    }
    if (view is ViewGroup) for (i in 0 until view.childCount) attachSurfaces(view.getChildAt(i))
  }

  /** Calls a module function with JS values; returns ("result", value) or ("rejected", code). */
  fun call(module: String, function: String, args: List<Any?> = emptyList(), timeoutMs: Long = 120_000): Pair<String, Any?> {
    var settled: Pair<String, Any?>? = null
    appContext.callFunction(module, function, args, object : Promise {
      override fun resolve(value: Any?) { settled = "result" to value }

      override fun reject(code: String, message: String?, cause: Throwable?) {
        settled = "rejected" to mapOf("code" to code, "message" to message)
      }
    })
    idleUntil(timeoutMs) { settled != null }
    val (kind, value) = settled!!
    out(json(mapOf("module" to module, "function" to function, kind to value)))
    return kind to value
  }

  /** The OS's part for startService/startForegroundService: one instance per service, then commands. */
  fun runStartedServices() {
    val shadowApp = shadowOf(app)
    // A service that stopped itself is destroyed; the next start makes a new one.
    services.entries.removeAll { (_, c) -> shadowOf(c.get()).isStoppedBySelf.also { if (it) c.destroy() } }
    while (true) {
      val intent = shadowApp.nextStartedService ?: break
      val component = intent.component ?: continue
      @Suppress("UNCHECKED_CAST")
      val cls = Class.forName(component.className) as Class<Service>
      val controller = services.getOrPut(component) { Robolectric.buildService(cls, intent).create() }
      controller.withIntent(intent).startCommand(0, 1)
    }
  }

  fun service(cls: Class<out Service>): Service? = services[ComponentName(app, cls)]?.get()

  /** The app going away: modules get OnDestroy and running services are destroyed. */
  fun close() {
    appContext.onDestroy()
    services.values.forEach { it.destroy() }
    services.clear()
    idle()
  }

  fun createView(module: String, width: Int, height: Int, props: Map<String, Any?>): View {
    val view = appContext.createView(module, activity)
    props.forEach { (name, value) -> appContext.setViewProp(module, view, name, value) }
    val root = FrameLayout(activity)
    root.addView(view, ViewGroup.LayoutParams(width, height))
    activity.setContentView(root)
    view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
    view.layout(0, 0, width, height)
    attachSurfaces(view)
    advance(50)
    return view
  }

  /** Touches: [action, x, y, ms since the first], action one of down, move, up, cancel. */
  fun touch(view: View, touches: List<List<Any?>>) {
    val downTime = SystemClock.uptimeMillis()
    var elapsed = 0L
    for (t in touches) {
      val at = (t[3] as Number).toLong()
      if (at > elapsed) { advance(at - elapsed); elapsed = at }
      val action = when (t[0]) {
        "down" -> MotionEvent.ACTION_DOWN
        "up" -> MotionEvent.ACTION_UP
        "cancel" -> MotionEvent.ACTION_CANCEL
        else -> MotionEvent.ACTION_MOVE
      }
      val event = MotionEvent.obtain(downTime, downTime + elapsed, action, (t[1] as Number).toFloat(), (t[2] as Number).toFloat(), 0)
      view.dispatchTouchEvent(event)
      event.recycle()
      idle()
    }
    advance(50)
  }

  /** A key press delivered to the activity window's callback; true when something consumed it. */
  fun key(code: Int, action: Int = KeyEvent.ACTION_DOWN, repeat: Int = 0, device: InputDevice? = null): Boolean {
    val now = SystemClock.uptimeMillis()
    val event = KeyEvent(now, now, action, code, repeat, 0, device?.id ?: 0, 0)
    device?.let { shadowOf(event).setDevice(it) }
    val consumed = activity.window.callback.dispatchKeyEvent(event)
    idle()
    return consumed
  }

  fun newActivity() {
    activityController = Robolectric.buildActivity(Activity::class.java).setup()
    appContext.currentActivity = activity
    appContext.onActivityEntersForeground()
    idle()
  }

  fun destroyActivity() {
    activityController.pause().stop().destroy()
    appContext.onActivityDestroys()
    idle()
  }

  fun broadcast(receiver: String, action: String, extras: Map<String, Any?>) {
    val intent = Intent(action).setClassName(app, receiver)
    extras.forEach { (k, v) -> intent.putExtra(k, v.toString()) }
    app.sendBroadcast(intent)
    idle()
  }

  fun grantOverlay() = ShadowSettings.setCanDrawOverlays(true)

  fun notifications(): List<Map<String, Any?>> {
    val manager = app.getSystemService(NotificationManager::class.java)!!
    return manager.activeNotifications.map { sbn ->
      val extras = sbn.notification.extras
      val actions: List<String> = sbn.notification.actions?.map { it.title.toString() } ?: emptyList()
      mapOf<String, Any?>(
        "id" to sbn.id,
        "title" to extras.getCharSequence("android.title")?.toString(),
        "text" to extras.getCharSequence("android.text")?.toString(),
        "subText" to extras.getCharSequence("android.subText")?.toString(),
        "actions" to actions,
      )
    }
  }

  /** One entry of a calls file. */
  @Suppress("UNCHECKED_CAST")
  fun perform(entry: Map<String, Any?>) {
    when {
      entry.containsKey("module") -> call(entry["module"] as String, entry["function"] as String, entry["args"] as? List<Any?> ?: emptyList())
      entry.containsKey("view") -> {
        val view = createView(entry["view"] as String, (entry["width"] as Number).toInt(), (entry["height"] as Number).toInt(),
          entry["props"] as? Map<String, Any?> ?: emptyMap())
        touch(view, entry["touches"] as? List<List<Any?>> ?: emptyList())
      }
      else -> when (entry["act"]) {
        "grantOverlay" -> grantOverlay()
        "foreground" -> newActivity()
        "destroyActivity" -> destroyActivity()
        "key" -> {
          val consumed = key((entry["code"] as Number).toInt(), if (entry["up"] == true) KeyEvent.ACTION_UP else KeyEvent.ACTION_DOWN)
          out(json(mapOf("act" to "key", "code" to (entry["code"] as Number).toInt(), "consumed" to consumed)))
        }
        "broadcast" -> broadcast(entry["receiver"] as String, entry["action"] as String, entry["extras"] as? Map<String, Any?> ?: emptyMap())
        "notifications" -> out(json(mapOf("act" to "notifications", "notifications" to notifications())))
        "wait" -> advance((entry["ms"] as Number).toLong())
        else -> error("unknown entry $entry")
      }
    }
  }

  /** Runs each entry of a calls file; "{cwd}" in it stands for the working directory. */
  fun runCallsFile(file: File) {
    val calls = fromJson(JSONArray(file.readText().replace("{cwd}", File("").absolutePath))) as List<*>
    for (entry in calls) {
      @Suppress("UNCHECKED_CAST")
      perform(entry as Map<String, Any?>)
    }
  }

  companion object {
    /** JSON values as JS hands them over: numbers as Double, objects as maps, arrays as lists. */
    fun fromJson(value: Any?): Any? = when (value) {
      is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
      is JSONArray -> List(value.length()) { fromJson(value.get(it)) }
      is Number -> value.toDouble()
      JSONObject.NULL -> null
      else -> value
    }

    fun json(value: Any?): String = when (value) {
      null -> "null"
      is String -> JSONObject.quote(value)
      is Boolean, is Int, is Long, is Short, is Byte -> value.toString()
      is Number -> if (value.toDouble().isFinite()) value.toString() else "null"
      is Map<*, *> -> value.entries.joinToString(",", "{", "}") { "${JSONObject.quote(it.key.toString())}:${json(it.value)}" }
      is Iterable<*> -> value.joinToString(",", "[", "]") { json(it) }
      is Array<*> -> json(value.toList())
      is FloatArray -> json(value.toList())
      is DoubleArray -> json(value.toList())
      is IntArray -> json(value.toList())
      else -> JSONObject.quote(value.toString())
    }
  }
}
