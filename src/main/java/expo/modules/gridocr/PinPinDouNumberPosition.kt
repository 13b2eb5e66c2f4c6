/*
 * Records one recognised number with its centre, confidence, chunk index and optional box and
 * reject reason, and flattens it into a string-keyed map.
 */
package expo.modules.gridocr

import android.graphics.RectF

data class PinPinDouNumberPosition(
  val text: String,
  val value: Int,
  val cx: Double,
  val cy: Double,
  val confidence: Double,
  val bbox: RectF?,
  val chunkIndex: Int,
  val bboxApproximate: Boolean,
  val rejectReason: String?,
) {
  fun toMap(geomIndex: Int? = null, residual: Double? = null): Map<String, Any> = buildMap {
    put("text", text)
    put("value", value)
    put("cx", cx)
    put("cy", cy)
    put("confidence", confidence)
    put("chunkIndex", chunkIndex)
    put("bboxApproximate", bboxApproximate)
    // The box becomes left, top, width and height, so left 10 and right 30 give x 10 and w 20; a
    // null box omits the key.
    bbox?.let {
      put(
        "bbox",
        mapOf(
          "x" to it.left.toDouble(),
          "y" to it.top.toDouble(),
          "w" to it.width().toDouble(),
          "h" to it.height().toDouble(),
        ),
      )
    }
    // Null values leave their keys out, because the map's values cannot be null.
    geomIndex?.let { put("geomIndex", it) }
    residual?.let { put("residual", it) }
    rejectReason?.let { put("rejectReason", it) }
  }
}
