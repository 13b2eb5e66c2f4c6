package expo.modules.nativegridcanvas

/**
 * File-private, so other files in this package cannot use it.
 */
private const val TAG = "NativeGridCanvas"
