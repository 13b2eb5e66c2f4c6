package expo.modules.buildlivestatus

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import com.facebook.react.HeadlessJsTaskService
import expo.modules.host.Host
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class BuildLiveStatusTest {
  private val out = mutableListOf<String>()
  private lateinit var host: Host

  private fun session(revision: Long = 5, currentBatchId: String = "b1", done2: Boolean = false, id: String = "s1") = JSONObject(
    """{"sessionId":"$id","revision":$revision,"deepLinkUrl":"app://build/$id","activeBoardIndex":0,
       "boards":[{"boardIndex":0,"currentBatchId":"$currentBatchId","batches":[
         {"id":"b1","done":false,"codes":[{"code":"A1","count":10,"hex":"#ff0000"}]},
         {"id":"b2","done":$done2,"codes":[{"code":"B2","count":30,"hex":"#00ff00"}]}]}]}""",
  ).toString()

  private fun call(function: String, vararg args: Any?) = host.call("BuildLiveStatus", function, args.toList())

  private fun stored() = JSONObject(call("consumeSession", "s1").second as String)

  @Before
  fun setUp() {
    host = Host { out += it }
    HeadlessJsTaskService.startedTasks.clear()
  }

  @After
  fun tearDown() = host.close()

  @Test
  fun capabilitiesAndNoOps() {
    assertEquals("result" to true, call("supportsSessionEvents"))
    assertEquals("result" to true, call("supportsOverlay"))
    assertEquals("result" to null, call("finishSessionEvent", 1.0))
  }

  @Test
  fun syncKeepsTheNewerRevisionAndShowsTheNotification() {
    call("syncSession", session(revision = 5))
    // An older copy loses; the stored one is returned and kept.
    assertEquals(5L, JSONObject(call("syncSession", session(revision = 4, currentBatchId = "b2")).second as String).getLong("revision"))
    // A tie keeps the incoming copy.
    call("syncSession", session(revision = 5, currentBatchId = "b2"))
    assertEquals("b2", stored().getJSONArray("boards").getJSONObject(0).getString("currentBatchId"))
    val n = host.notifications().single()
    assertEquals("当前 B2 · 30 颗", n["title"])
    assertEquals("开拼中 · 2/2 · 0%", n["subText"])
    assertEquals(listOf("上一个", "标记完成", "下一个"), n["actions"])
    // Non-native changes are not forwarded to JS.
    assertTrue(host.events.isEmpty())
  }

  @Test
  fun badSessionsChangeNothing() {
    call("syncSession", session())
    assertEquals("result" to null, call("syncSession", "{not json"))
    assertEquals("result" to null, call("syncSession", """{"revision":9}"""))
    assertEquals(5L, stored().getLong("revision"))
    assertEquals("result" to null, call("consumeSession", "other"))
  }

  @Test
  fun aCompletedSessionCancelsTheNotification() {
    call("syncSession", session())
    host.broadcast(BuildLiveStatusReceiver::class.java.name, ACTION_COMPLETE, mapOf("sessionId" to "s1"))
    host.broadcast(BuildLiveStatusReceiver::class.java.name, ACTION_COMPLETE, mapOf("sessionId" to "s1"))
    assertTrue(host.notifications().isEmpty())
    assertTrue(stored().getJSONArray("boards").getJSONObject(0).getBoolean("done"))
  }

  @Test
  fun endClearsOnlyTheMatchingSession() {
    call("syncSession", session())
    call("endSession", "other")
    assertEquals(1, host.notifications().size)
    BuildLiveStatusOverlayPrefs.dismiss(host.app, "s1")
    call("endSession", "s1")
    assertEquals("result" to null, call("consumeSession", "s1"))
    assertTrue(host.notifications().isEmpty())
    assertTrue(!BuildLiveStatusOverlayPrefs.isDismissed(host.app, "s1"))
  }

  @Test
  fun notificationActionsRunTheHeadlessTaskAndReachJs() {
    call("syncSession", session(revision = 5))
    host.broadcast(BuildLiveStatusReceiver::class.java.name, ACTION_NEXT, mapOf("sessionId" to "s1"))
    val next = stored()
    assertEquals("b2", next.getJSONArray("boards").getJSONObject(0).getString("currentBatchId"))
    assertTrue(next.getLong("revision") > 5)
    val task = HeadlessJsTaskService.startedTasks.single()
    assertEquals("BuildLiveStatusBleSend", task.taskKey)
    assertEquals(next.getLong("revision").toDouble(), task.data.toHashMap()["revision"])
    val (name, body) = host.events.single()
    assertEquals("onSessionChanged", name)
    assertEquals(next.toString(), body["session"])
    // Next wraps around, previous goes back; other actions and a missing id are ignored.
    host.broadcast(BuildLiveStatusReceiver::class.java.name, ACTION_NEXT, mapOf("sessionId" to "s1"))
    assertEquals("b1", stored().getJSONArray("boards").getJSONObject(0).getString("currentBatchId"))
    host.broadcast(BuildLiveStatusReceiver::class.java.name, "other.ACTION", mapOf("sessionId" to "s1"))
    host.broadcast(BuildLiveStatusReceiver::class.java.name, ACTION_PREVIOUS, emptyMap())
    assertEquals(2, HeadlessJsTaskService.startedTasks.size)
  }

  @Test
  fun completeMovesToTheNextPendingBatch() {
    call("syncSession", session(currentBatchId = "b2", done2 = false))
    host.broadcast(BuildLiveStatusReceiver::class.java.name, ACTION_COMPLETE, mapOf("sessionId" to "s1"))
    val board = stored().getJSONArray("boards").getJSONObject(0)
    assertEquals("b1", board.getString("currentBatchId"))
    assertEquals("开拼中 · 1/2 · 75%", host.notifications().single()["subText"])
  }

  @Test
  fun overlaySettingsOpenThePerAppScreen() {
    assertEquals("result" to false, call("canDrawOverlay"))
    call("openOverlaySettings")
    val intent = shadowOf(host.app).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.action)
    assertEquals("package:${host.app.packageName}", intent.dataString)
    host.grantOverlay()
    assertEquals("result" to true, call("canDrawOverlay"))
    // Where no screen answers the per-app intent, general settings open instead.
    shadowOf(host.app).checkActivities(true)
    shadowOf(host.app.packageManager).addResolveInfoForIntent(Intent(Settings.ACTION_SETTINGS), ResolveInfo().apply {
      activityInfo = ActivityInfo().apply { packageName = "settings"; name = "Settings" }
    })
    call("openOverlaySettings")
    assertEquals(Settings.ACTION_SETTINGS, shadowOf(host.app).nextStartedActivity.action)
  }

  private fun panels(): List<View> =
    Shadow.extract<ShadowWindowManagerImpl>(host.app.getSystemService(Context.WINDOW_SERVICE) as WindowManager).views.filterIsInstance<BuildLiveStatusOverlayView>()

  private fun find(view: View, text: String): View? = when {
    view is TextView && view.text.toString() == text -> view
    view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
    else -> null
  }

  @Test
  fun overlayStartsForItsSessionAndStopsOnlyForIt() {
    call("syncSession", session())
    assertEquals("result" to false, call("startOverlay", session()))
    host.grantOverlay()
    assertEquals("result" to false, call("startOverlay", "{}"))
    assertEquals("result" to true, call("startOverlay", session()))
    val panel = panels().single()
    assertNotNull(find(panel, "A1"))
    call("stopOverlay", "other")
    assertEquals(1, panels().size)
    // The panel's buttons go through the store; a native change follows on the hub.
    find(panel, "下一个  ›")!!.performClick()
    host.idle()
    assertEquals("b2", stored().getJSONArray("boards").getJSONObject(0).getString("currentBatchId"))
    assertNotNull(find(panel, "B2"))
    call("stopOverlay", "s1")
    assertTrue(panels().isEmpty())
  }

  @Test
  fun closingDismissesTheSessionUntilCleared() {
    host.grantOverlay()
    call("syncSession", session())
    call("startOverlay", session())
    find(panels().single(), "×")!!.performClick()
    host.idle()
    assertTrue(panels().isEmpty())
    assertEquals("result" to false, call("startOverlay", session()))
    call("clearOverlayDismissal")
    assertEquals("result" to true, call("startOverlay", session()))
    assertEquals(1, panels().size)
    // The end of the session closes the panel.
    call("endSession", "s1")
    assertTrue(panels().isEmpty())
  }

  @Test
  fun draggingMovesThePanelAndSavesItsPosition() {
    host.grantOverlay()
    call("syncSession", session())
    call("startOverlay", session())
    val panel = panels().single()
    val params = panel.layoutParams as WindowManager.LayoutParams
    val startX = params.x
    val startY = params.y
    fun touch(action: Int, x: Float, y: Float) = MotionEvent.obtain(0, 0, action, x, y, 0).also { it.setLocation(x, y) }
    val header = panel as ViewGroup
    val row = header.getChildAt(0)
    row.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100f, 10f))
    row.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 110f, 70f))
    row.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 110f, 70f))
    val moved = panel.layoutParams as WindowManager.LayoutParams
    assertEquals(startX + 10, moved.x)
    assertEquals(startY + 60, moved.y)
    val (xRatio, yRatio) = BuildLiveStatusOverlayPrefs.position(host.app)
    assertTrue(xRatio > 0.5f && yRatio > 0.18f)
    // A tap on the header opens the deep link inside the app.
    row.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 60f, 70f))
    row.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 60f, 70f))
    val open = shadowOf(host.app).nextStartedActivity
    assertEquals("app://build/s1", open.dataString)
    assertEquals(host.app.packageName, open.`package`)
  }
}
