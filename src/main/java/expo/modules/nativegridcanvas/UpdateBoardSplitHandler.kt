/*
 * Unpacks a Boolean flag and two Int sizes from the argument array by position, logs them under
 * the NativeGridCanvas tag, then forwards them to GridDataStore.
 */
package expo.modules.nativegridcanvas

import android.util.Log

/**
 * Toggles board split mode.
 */
class UpdateBoardSplitHandler : (Array<out Any?>) -> Unit {
  override fun invoke(args: Array<out Any?>) {
    val splitActive = args[0] as Boolean
    val snapshotWidth = args[1] as Int
    val snapshotHeight = args[2] as Int
    Log.d("NativeGridCanvas", "JS→updateBoardSplit: split=$splitActive w=$snapshotWidth h=$snapshotHeight")
    GridDataStore.updateBoardSplit(splitActive, snapshotWidth, snapshotHeight)
  }
}
