/*
 * Checks the HardwareKeys module, which while active wraps the activity window's Window.Callback,
 * reports key-downs as onKeyDown events and consumes them. recordKeys installs a recorder at
 * setup, beneath any wrapper the module adds later, so reached lists only the keys the module lets
 * through. keyEvents reads the emitted events from host.events. Host.key dispatches a KeyEvent to
 * whatever callback is current, then idles.
 */
package expo.modules.hardwarekeys

import android.view.InputDevice
import android.view.KeyEvent
import android.view.Window
import expo.modules.host.Host
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowInputDevice

@RunWith(RobolectricTestRunner::class)
class HardwareKeysTest {
  private lateinit var host: Host
  /**
   * Key codes of ACTION_DOWN events that reached the recorder, in arrival order.
   */
  private val reached = mutableListOf<Int>()

  /** Records what reaches the activity's own callback, below the module's wrapper. */
  private fun recordKeys() {
    val window = host.activity.window
    val original = window.callback
    // Delegation keeps every other callback method of the original. The recorder must be in place
    // before setActive so the module wraps it.
    window.callback = object : Window.Callback by original {
      override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) reached += event.keyCode
        return original.dispatchKeyEvent(event)
      }
    }
  }

  private fun keyEvents() = host.events.filter { it.first == "onKeyDown" }.map { it.second }

  private fun setActive(active: Boolean) = host.call("HardwareKeys", "setActive", listOf(active))

  @Before
  fun setUp() {
    host = Host()
    recordKeys()
  }

  @After
  fun tearDown() = host.close()

  @Test
  fun activeKeysAreForwardedOncePerPressAndConsumed() {
    setActive(true)
    assertTrue(host.key(KeyEvent.KEYCODE_SPACE))
    // The repeat and the key-up are consumed too, but only the first press is reported.
    assertTrue(host.key(KeyEvent.KEYCODE_SPACE, repeat = 1))
    assertTrue(host.key(KeyEvent.KEYCODE_SPACE, action = KeyEvent.ACTION_UP))
    for (code in listOf(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_NUMPAD_ENTER, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_PAGE_DOWN, KeyEvent.KEYCODE_A)) {
      assertTrue(host.key(code))
    }
    assertEquals(
      listOf("Space" to 62, "ArrowLeft" to 21, "Enter" to 160, "Enter" to 23, "PageDown" to 93, "" to 29),
      keyEvents().map { it["key"] to it["code"] },
    )
    // No consumed key reaches the activity.
    assertTrue(reached.isEmpty())
  }

  @Test
  fun systemAndBuiltInVolumeKeysPassThrough() {
    setActive(true)
    host.key(KeyEvent.KEYCODE_BACK)
    host.key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
    host.key(KeyEvent.KEYCODE_VOLUME_MUTE)
    host.key(KeyEvent.KEYCODE_VOLUME_UP)
    // Back, media and built-in volume keys reach the activity in order, and none is reported.
    assertEquals(listOf(KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_VOLUME_MUTE, KeyEvent.KEYCODE_VOLUME_UP), reached)
    assertTrue(keyEvents().isEmpty())
  }

  @Test
  fun externalVolumeKeysAreForwarded() {
    val keyboard = ShadowInputDevice.makeInputDeviceNamed("keyboard")
    // Sets the private mIsExternal field by reflection so that the device reads as external.
    InputDevice::class.java.getDeclaredField("mIsExternal").apply { isAccessible = true }.setBoolean(keyboard, true)
    setActive(true)
    assertTrue(host.key(KeyEvent.KEYCODE_VOLUME_DOWN, device = keyboard))
    assertEquals(listOf("VolumeDown"), keyEvents().map { it["key"] })
    assertTrue(reached.isEmpty())
  }

  @Test
  fun inactiveLetsEveryKeyThroughAndRestoresTheCallback() {
    val original = host.activity.window.callback
    setActive(true)
    // Activating installs a new callback, and deactivating puts back the very same object.
    assertTrue(host.activity.window.callback !== original)
    setActive(false)
    assertTrue(host.activity.window.callback === original)
    host.key(KeyEvent.KEYCODE_SPACE)
    assertEquals(listOf(KeyEvent.KEYCODE_SPACE), reached)
    assertTrue(keyEvents().isEmpty())
  }

  @Test
  fun followsTheActivityLifecycle() {
    val oldWindow = host.activity.window
    val recorder = oldWindow.callback
    setActive(true)
    host.destroyActivity()
    // After the activity is destroyed, its window keeps the recorder, without the module's
    // wrapper.
    assertTrue(oldWindow.callback === recorder)
    // A new activity coming to the foreground while active is wrapped again.
    host.newActivity()
    assertTrue(host.key(KeyEvent.KEYCODE_DPAD_UP))
    assertEquals(listOf("ArrowUp"), keyEvents().map { it["key"] })
    // The module's destroy turns it off.
    host.appContext.onDestroy()
    // Idling lets the module's teardown run before the next key is sent.
    host.idle()
    host.key(KeyEvent.KEYCODE_DPAD_UP)
    // The count stays at one: the key sent after destroy is not reported.
    assertEquals(1, keyEvents().size)
  }
}
