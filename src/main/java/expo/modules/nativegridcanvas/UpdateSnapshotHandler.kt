/*
 * Converts four lists from JS into primitive arrays and passes them, with width and height, to
 * GridDataStore.updateSnapshot.
 */
package expo.modules.nativegridcanvas

class UpdateSnapshotHandler : (Array<out Any?>) -> Unit {
  @Suppress("UNCHECKED_CAST")
  override fun invoke(args: Array<out Any?>) {
    val labels = args[0] as List<Int>
    val tileIds = args[1] as List<Double>
    val actorTypes = args[2] as List<Int>
    val cellAgeLayers = args[3] as List<Int>
    val width = args[4] as Int
    val height = args[5] as Int
    // Narrowing keeps only low bits: label 70000 becomes Short 4464, and tile id 3.9 becomes 3
    // through toLong.
    GridDataStore.updateSnapshot(
      labels.map { it.toShort() }.toShortArray(),
      tileIds.map { it.toLong().toInt() }.toIntArray(),
      actorTypes.map { it.toByte() }.toByteArray(),
      cellAgeLayers.map { it.toByte() }.toByteArray(),
      width, height
    )
  }
}
