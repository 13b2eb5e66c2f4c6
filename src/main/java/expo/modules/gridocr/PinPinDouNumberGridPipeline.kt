/*
 * Holds tuning values as a data class whose constructor defaults form the shared DEFAULT instance.
 * copy() can derive variants, and toMap exports every field under its property name.
 */
package expo.modules.gridocr

data class PinPinDouNumberGridPipeline(
  val leftStripRatio: Double = 0.14,
  val verticalChunks: Int = 14,
  val horizontalChunks: Int = 9,
  val chunkOverlapRatio: Double = 0.08,
  val ocrScale: Double = 2.2,
  val topStripYOffsetCells: Double = 1.6,
  val topStripHeightCells: Double = 1.8,
  val candidateCount: Int = 1,
  val ocrLanguages: List<String> = listOf("en-US"),
  val maxAxisValue: Int = 400,
  val minBandBypassHits: Int = 4,
  val minBandWidth: Double = 15.0,
  val bandSpanDivisor: Double = 80.0,
  val fitMinPoints: Int = 4,
  val fitGapMin: Double = 3.0,
  val fitSmallGapMultiplier: Double = 1.6,
  val minCellSlope: Double = 1.0,
  val fitTolerances: List<Double> = listOf(0.45, 0.30, 0.30)
) {
  companion object {
    /**
     * Built once from all defaults; since every property is a val, sharing this one instance
     * cannot let one user change another's settings.
     */
    val DEFAULT: PinPinDouNumberGridPipeline = PinPinDouNumberGridPipeline()
  }

  fun toMap(): Map<String, Any?> {
    // Keys repeat the property names, so renaming or adding a property needs a matching entry
    // here; the lists go in as the same list objects, not copies.
    return mapOf(
      "leftStripRatio" to leftStripRatio,
      "verticalChunks" to verticalChunks,
      "horizontalChunks" to horizontalChunks,
      "chunkOverlapRatio" to chunkOverlapRatio,
      "ocrScale" to ocrScale,
      "topStripYOffsetCells" to topStripYOffsetCells,
      "topStripHeightCells" to topStripHeightCells,
      "candidateCount" to candidateCount,
      "ocrLanguages" to ocrLanguages,
      "maxAxisValue" to maxAxisValue,
      "minBandBypassHits" to minBandBypassHits,
      "minBandWidth" to minBandWidth,
      "bandSpanDivisor" to bandSpanDivisor,
      "fitMinPoints" to fitMinPoints,
      "fitGapMin" to fitGapMin,
      "fitSmallGapMultiplier" to fitSmallGapMultiplier,
      "minCellSlope" to minCellSlope,
      "fitTolerances" to fitTolerances
    )
  }
}
