/*
 * Lets JavaScript receive hardware key presses by putting a KeyInterceptingCallback in front of
 * the current activity window's callback, so key events reach handleKeyEvent before the activity
 * does. setActive flips the volatile active flag at once and then posts ensureWrapped or unwrap to
 * the main thread, where all window callback changes happen. handleKeyEvent filters each event,
 * and forward sends one onKeyDown event per press. originalCallback and wrappedWindow are set and
 * cleared together, so unwrap can restore exactly the window that was wrapped.
 */
package expo.modules.hardwarekeys

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.ActionMode
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.SearchEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * The same constant is declared in Events and passed to sendEvent, so the two names always match.
 */
private const val ON_KEY_DOWN = "onKeyDown"

/**
 * Expo module that intercepts hardware key events at the activity window level.
 *
 * While the module is inactive, key events are passed through normally.
 * While it is active, a KeyInterceptingCallback is injected into the
 * activity's window callback chain. This intercepts key events before they
 * reach the activity's input pipeline and forwards them to JavaScript.
 * When the module is deactivated, the interceptor is removed and normal key
 * event handling resumes.
 *
 * A list of system-critical keys (Back, Home, Power, media keys, etc.) is
 * excluded from interception to prevent hijacking essential OS functionality.
 */
class HardwareKeysModule : Module() {
  /**
   * Original WindowCallback of the activity's window, stored so it can be restored
   * when the interceptor is removed.
   */
  private var originalCallback: Window.Callback? = null

  /**
   * The window currently intercepted, used to detect activity recreation.
   */
  private var wrappedWindow: Window? = null

  /**
   * Handler bound to the main thread for posting window operations.
   */
  private val mainHandler = Handler(Looper.getMainLooper())

  /**
   * WindowCallback wrapper that bypasses Activity.dispatchKeyEvent entirely.
   *
   * Intercepts filtered key events before they reach the activity via the
   * Window.Callback mechanism. Returning true from [dispatchKeyEvent]
   * consumes the event; the Activity never sees it.
   */
  private inner class KeyInterceptingCallback(private val wrapped: Window.Callback) : Window.Callback {

    // A consumed event never reaches wrapped, so the activity, its views and focus navigation
    // never see it. Only events that handleKeyEvent declines fall through unchanged.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
      if (handleKeyEvent(event)) {
        return true
      }

      return wrapped.dispatchKeyEvent(event)
    }


    // Every other callback is passed straight through, so menus, touch, focus and action modes
    // behave as if the wrapper were absent.
    override fun onSearchRequested(): Boolean {
      return wrapped.onSearchRequested()
    }

    override fun onWindowStartingActionMode(callback: ActionMode.Callback?): ActionMode? {
      return wrapped.onWindowStartingActionMode(callback)
    }

    // Delegate all remaining methods to the wrapped callback

    override fun onSearchRequested(searchEvent: SearchEvent?): Boolean {
      return wrapped.onSearchRequested(searchEvent)
    }

    override fun onWindowStartingActionMode(callback: ActionMode.Callback?, type: Int): ActionMode? {
      return wrapped.onWindowStartingActionMode(callback, type)
    }

    override fun dispatchGenericMotionEvent(event: MotionEvent?): Boolean {
      return wrapped.dispatchGenericMotionEvent(event)
    }

    override fun dispatchKeyShortcutEvent(event: KeyEvent?): Boolean {
      return wrapped.dispatchKeyShortcutEvent(event)
    }

    override fun dispatchPopulateAccessibilityEvent(event: AccessibilityEvent?): Boolean {
      return wrapped.dispatchPopulateAccessibilityEvent(event)
    }

    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
      return wrapped.dispatchTouchEvent(event)
    }

    override fun dispatchTrackballEvent(event: MotionEvent?): Boolean {
      return wrapped.dispatchTrackballEvent(event)
    }

    override fun onActionModeFinished(mode: ActionMode?) {
      wrapped.onActionModeFinished(mode)
    }

    override fun onActionModeStarted(mode: ActionMode?) {
      wrapped.onActionModeStarted(mode)
    }

    override fun onAttachedToWindow() {
      wrapped.onAttachedToWindow()
    }

    override fun onContentChanged() {
      wrapped.onContentChanged()
    }

    override fun onCreatePanelMenu(featureId: Int, menu: Menu): Boolean {
      return wrapped.onCreatePanelMenu(featureId, menu)
    }

    override fun onCreatePanelView(featureId: Int): View? {
      return wrapped.onCreatePanelView(featureId)
    }

    override fun onDetachedFromWindow() {
      wrapped.onDetachedFromWindow()
    }

    override fun onMenuItemSelected(featureId: Int, item: MenuItem): Boolean {
      return wrapped.onMenuItemSelected(featureId, item)
    }

    override fun onMenuOpened(featureId: Int, menu: Menu): Boolean {
      return wrapped.onMenuOpened(featureId, menu)
    }

    override fun onPanelClosed(featureId: Int, menu: Menu) {
      wrapped.onPanelClosed(featureId, menu)
    }

    override fun onPreparePanel(featureId: Int, view: View?, menu: Menu): Boolean {
      return wrapped.onPreparePanel(featureId, view, menu)
    }

    override fun onWindowAttributesChanged(attrs: WindowManager.LayoutParams?) {
      wrapped.onWindowAttributesChanged(attrs)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
      wrapped.onWindowFocusChanged(hasFocus)
    }
  }

  /**
   * Whether the module is active. When false, all key events pass through
   * normally.
   */
  @Volatile
  private var active = false

  /**
   * Processes a key event received from the intercepting window callback.
   * Decides whether the event should be forwarded to JavaScript and consumed,
   * or left for the system to handle normally.
   *
   * @param event The raw key event from the activity's window callback.
   * @return true if consumed (do not pass to activity), false to pass through.
   */
  private fun handleKeyEvent(event: KeyEvent): Boolean {
    // Not active - pass through normally
    if (!active) return false

    // Filtering uses key codes only. A letter key such as A falls through to the final branch, so
    // it is forwarded with key "" and its numeric code, and then consumed.
    val keyCode = event.keyCode

    // Volume keys - only intercept from external devices, let hardware buttons pass through
    if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
      // The volume branch is checked before SYSTEM_KEYS, and KEYCODE_VOLUME_MUTE sits in that set,
      // so mute always passes through.
      if (isExternalDevice(event)) {
        val key = if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) "VolumeUp" else "VolumeDown"
        forward(event, key)
        return true
      }
      // Built-in volume buttons, or any volume key on API levels below 29, go to the OS, which
      // changes the volume as usual.
      return false
    }

    // Pass through all other system-critical keys (Back, Home, Power, etc.)
    if (keyCode in SYSTEM_KEYS) return false

    // Forward all other keys to JavaScript and consume them
    val key = normalizeKey(keyCode)

    // The event is consumed even when forward sends nothing. Key-up and repeat events for
    // forwarded keys are swallowed as well, so the activity never gets a half-delivered press.
    forward(event, key)
    return true
  }

  /**
   * Determines whether a key event originated from an external input device
   * (e.g. Bluetooth keyboard, media remote, USB gamepad) rather than the
   * device's built-in hardware buttons. Requires API 29+; on older APIs
   * always returns false so volume keys pass through to the OS.
   *
   * @param event The key event to inspect.
   * @return true if the key originated from an external device.
   */
  private fun isExternalDevice(event: KeyEvent): Boolean {
    // InputDevice.isExternal exists only from API 29 (Q), so older devices treat every key as
    // coming from a built-in button.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
    // A null device counts as built-in, so the key is passed through.
    val device = event.device ?: return false
    return device.isExternal
  }

  /**
   * Forwards a key event to JavaScript via the onKeyDown event. Ignores
   * key-up and repeat events so each press produces exactly one callback.
   *
   * @param event The raw key event.
   * @param key The normalized key identifier string (e.g. "Space", "ArrowUp").
   */
  private fun forward(event: KeyEvent, key: String) {
    // Holding ArrowRight yields a DOWN event with repeatCount 0, then DOWN events with counts 1, 2
    // and so on, then UP. Only the first one is sent to JavaScript.
    if (event.action != KeyEvent.ACTION_DOWN || event.repeatCount != 0) return
    // The raw Android key code goes along with the normalized key, so JavaScript can still tell
    // keys apart when key is "". It can also tell ENTER from DPAD_CENTER, which both map to
    // "Enter".
    sendEvent(ON_KEY_DOWN, mapOf("key" to key, "code" to event.keyCode))
  }

  /**
   * Maps an Android key code to a normalized key string matching
   * the Web KeyboardEvent.key specification. Only handles keys
   * relevant to media playback; all other keys return empty string.
   *
   * @param keyCode The Android KeyEvent.KEYCODE_* constant.
   * @return Normalized key string, or empty string for unrecognized keys.
   */
  private fun normalizeKey(keyCode: Int): String {
    // Several codes can map to one name. KEYCODE_ENTER, KEYCODE_NUMPAD_ENTER and
    // KEYCODE_DPAD_CENTER all become "Enter".
    return when (keyCode) {
      KeyEvent.KEYCODE_SPACE -> "Space"

      KeyEvent.KEYCODE_DPAD_LEFT -> "ArrowLeft"
      KeyEvent.KEYCODE_DPAD_RIGHT -> "ArrowRight"
      KeyEvent.KEYCODE_DPAD_UP -> "ArrowUp"
      KeyEvent.KEYCODE_DPAD_DOWN -> "ArrowDown"

      KeyEvent.KEYCODE_ENTER,
      KeyEvent.KEYCODE_NUMPAD_ENTER,
      KeyEvent.KEYCODE_DPAD_CENTER -> "Enter"

      KeyEvent.KEYCODE_PAGE_UP -> "PageUp"
      KeyEvent.KEYCODE_PAGE_DOWN -> "PageDown"

      else -> ""
    }
  }

  /**
   * Injects the key interceptor into the activity's window callback chain.
   * Wraps the current callback so filtered key events are consumed before
   * reaching the activity.
   *
   * Safe to call repeatedly - does nothing if the callback is already wrapped
   * on the same window.
   */
  private fun ensureWrapped() {
    // If there is no activity yet, this returns without wrapping while active stays true. The
    // foreground hook retries later.
    val activity = appContext.currentActivity ?: return
    val window = activity.window ?: return
    val currentCallback = window.callback ?: return

    // The method returns early only when the wrapper is already installed on this exact window. A
    // recreated activity has a new Window object, so it is wrapped again.
    if (currentCallback is KeyInterceptingCallback && wrappedWindow === window) return

    // This first restores the previously wrapped window, if any, so that state never points at two
    // windows at once.
    unwrap()

    originalCallback = currentCallback
    wrappedWindow = window
    // The wrapper keeps its own reference to currentCallback. Delegation therefore keeps working
    // even after unwrap clears originalCallback.
    window.callback = KeyInterceptingCallback(currentCallback)
  }

  /**
   * Removes the key interceptor and restores the original window callback.
   * Safe to call even if no wrapper is currently installed.
   */
  private fun unwrap() {
    val window = wrappedWindow ?: return
    val original = originalCallback
    // The original is restored only if the window still holds a KeyInterceptingCallback. If other
    // code has replaced the callback since, it is left alone.
    if (original != null && window.callback is KeyInterceptingCallback) {
      window.callback = original
    }

    // These fields are cleared even when nothing was restored, so the next ensureWrapped starts
    // fresh.
    wrappedWindow = null
    originalCallback = null
  }

  override fun definition() = ModuleDefinition {
    Name("HardwareKeys")

    Events(ON_KEY_DOWN)

    /**
     * Sets whether the module is active. When active, wraps the activity's
     * window callback to intercept hardware key events. When inactive,
     * unwraps the callback so all keys pass through to the OS normally.
     */
    Function("setActive") { isActive: Boolean ->
      active = isActive
      // Window callbacks are only touched on the main thread. The flag is set first, so after
      // setActive(false) the wrapper passes every key through even before the posted unwrap runs.
      mainHandler.post {
        if (isActive) {
          ensureWrapped()
        } else {
          unwrap()
        }
      }
    }

    // Re-wrap when the activity returns to the foreground. ensureWrapped()
    // is safe to call repeatedly because it checks if the callback is
    // already wrapped on the same window.
    OnActivityEntersForeground {
      // This runs only while active, so a module that was turned off is not wrapped again when the
      // app returns to the foreground.
      if (active) mainHandler.post { ensureWrapped() }
    }

    // Restore the original window callback when the activity is destroyed.
    OnActivityDestroys {
      // The posted unwrap restores the old window's callback and drops its references. A later
      // foreground event can then wrap the new activity's window.
      mainHandler.post { unwrap() }
    }

    OnDestroy {
      // Clearing the flag first makes any wrapper still installed pass every event through until
      // the posted unwrap removes it.
      active = false
      mainHandler.post { unwrap() }
    }
  }

  /**
   * The set holds key codes, so lookups in handleKeyEvent compare integers. Volume up and down are
   * missing on purpose, because handleKeyEvent handles them before it reads this set.
   */
  companion object {
    /**
     * System-critical keys that must never be intercepted. Includes OS
     * navigation, hardware buttons, assistant and media keys. Uses
     * KeyEvent key codes (hardware identifiers), not characters, so new
     * keyboard layouts or languages do not affect this set.
     */
    private val SYSTEM_KEYS = setOf(
      KeyEvent.KEYCODE_BACK,
      KeyEvent.KEYCODE_HOME,
      KeyEvent.KEYCODE_APP_SWITCH,
      KeyEvent.KEYCODE_MENU,
      KeyEvent.KEYCODE_POWER,
      KeyEvent.KEYCODE_SLEEP,
      KeyEvent.KEYCODE_WAKEUP,
      KeyEvent.KEYCODE_SOFT_SLEEP,
      KeyEvent.KEYCODE_CALL,
      KeyEvent.KEYCODE_ENDCALL,
      KeyEvent.KEYCODE_CAMERA,
      KeyEvent.KEYCODE_FOCUS,
      KeyEvent.KEYCODE_VOICE_ASSIST,
      KeyEvent.KEYCODE_ASSIST,
      KeyEvent.KEYCODE_SETTINGS,
      KeyEvent.KEYCODE_NOTIFICATION,
      KeyEvent.KEYCODE_BRIGHTNESS_UP,
      KeyEvent.KEYCODE_BRIGHTNESS_DOWN,
      KeyEvent.KEYCODE_VOLUME_MUTE,
      KeyEvent.KEYCODE_MEDIA_PLAY,
      KeyEvent.KEYCODE_MEDIA_PAUSE,
      KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
      KeyEvent.KEYCODE_MEDIA_STOP,
      KeyEvent.KEYCODE_MEDIA_NEXT,
      KeyEvent.KEYCODE_MEDIA_PREVIOUS,
      KeyEvent.KEYCODE_MEDIA_FAST_FORWARD,
      KeyEvent.KEYCODE_MEDIA_REWIND,
      KeyEvent.KEYCODE_MEDIA_RECORD,
      KeyEvent.KEYCODE_HEADSETHOOK,
    )
  }
}
