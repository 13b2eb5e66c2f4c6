/*
 * Pairs x and y axis evidence with pipeline settings and per-chunk millisecond timings.
 */
package expo.modules.gridocr

internal data class PinPinDouNumberGridEvidence(
  val x: PinPinDouAxisEvidence,
  val y: PinPinDouAxisEvidence,
  val pipeline: PinPinDouNumberGridPipeline,
  val chunkTimingsMs: List<Long>
)
