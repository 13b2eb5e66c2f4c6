/*
 * Reads startX, startY, width and height as Ints by position and forwards them to
 * GridDataStore.setCenterRegion.
 */
package expo.modules.nativegridcanvas

class SetCenterRegionHandler : (Array<out Any?>) -> Unit {
  override fun invoke(args: Array<out Any?>) {
    val startX = args[0] as Int
    val startY = args[1] as Int
    val width = args[2] as Int
    val height = args[3] as Int
    GridDataStore.setCenterRegion(startX, startY, width, height)
  }
}
