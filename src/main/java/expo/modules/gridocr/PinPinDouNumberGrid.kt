/*
 * Finds a numbered grid in a bitmap by reading its axis labels with ML Kit text recognition. The
 * left strip is read in vertical chunks to get row numbers with their pixel centers. The hits are
 * narrowed to the densest column band, and fitted to an origin and a cell height. That y fit
 * decides where the top strip sits, which is then read and fitted the same way for columns. The
 * two cell sizes are checked against each other before a result is built. One lazily created
 * recognizer is shared by every chunk of every call, and recognizeAxis exposes the chunked OCR
 * step for any region.
 */
package expo.modules.gridocr

import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.RectF
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.tasks.await

/**
 * 数字题统一 numberGrid 探测：左侧条 y-axis OCR → 顶部条 x-axis OCR → 拟合。
 */
internal object PinPinDouNumberGrid {
  /**
   * Used when the caller passes a non-positive cellAspectTolerance. It bounds the relative
   * difference between cell width and cell height, so 0.2 allows 20%.
   */
  const val DEFAULT_CELL_ASPECT_TOLERANCE = 0.2

  /**
   * Created on first use and then reused by every OCR chunk in every call.
   */
  private val recognizer by lazy {
    TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
  }

  private data class DoubleRect(
    val x: Double,
    val y: Double,
    val width: Double,
    val height: Double,
  ) {
    /**
     * Floors the left and top edges and ceils the right and bottom edges, so partly covered pixels
     * are kept. It then clamps to the image, and returns null when nothing is left. For example,
     * x=10.4 and width=5.2 give left 10 and right ceil(15.6)=16.
     */
    fun integralClamped(imageWidth: Int, imageHeight: Int): Rect? {
      val left = floor(x).toInt().coerceAtLeast(0)
      val top = floor(y).toInt().coerceAtLeast(0)
      val right = ceil(x + width).toInt().coerceAtMost(imageWidth)
      val bottom = ceil(y + height).toInt().coerceAtMost(imageHeight)
      if (right <= left || bottom <= top) return null
      return Rect(left, top, right, bottom)
    }
  }

  /**
   * Returns the index ranges of digit runs, each with an optional single leading sign. A run is
   * dropped when a letter touches either end. For "12 a3 -4" this yields 0..1 and 6..7, while "3"
   * is rejected because 'a' precedes it.
   */
  private fun decimalTokenRanges(text: String): List<IntRange> {
    val ranges = mutableListOf<IntRange>()
    var index = 0
    while (index < text.length) {
      val char = text[index]
      if (!(char.isDigit() || char == '+' || char == '-')) {
        index += 1
        continue
      }
      var end = index
      if (char == '+' || char == '-') {
        end += 1
        // A sign with no digit after it is skipped, and scanning resumes just past it.
        if (end >= text.length || !text[end].isDigit()) {
          index = end
          continue
        }
      }
      while (end < text.length && text[end].isDigit()) end += 1
      val startBoundary = index > 0 && text[index - 1].isLetter()
      val endBoundary = end < text.length && text[end].isLetter()
      if (!startBoundary && !endBoundary) {
        ranges.add(index until end)
      }
      index = end
    }
    return ranges
  }

  /**
   * Keeps the hits lying in the most populated band of the cross axis, so that stray numbers
   * elsewhere in the strip do not feed the fit. Bins are bandHeight wide, and the kept window
   * spans the peak bin and one bin on each side. With bandHeight 20 and peak bin 5, it keeps cross
   * values from 80 to 140.
   */
  private fun dominantCrossAxisBand(
    hits: List<PinPinDouNumberPosition>,
    pipeline: PinPinDouNumberGridPipeline,
    crossAxis: (PinPinDouNumberPosition) -> Double,
  ): List<PinPinDouNumberPosition> {
    // Short hit lists are returned unchanged.
    if (hits.size <= pipeline.minBandBypassHits) return hits
    val cross = hits.map(crossAxis).sorted()
    val spread = cross.last() - cross.first()
    val bandHeight = if (spread >= 1) {
      max(pipeline.minBandWidth, spread / pipeline.bandSpanDivisor)
    } else {
      pipeline.minBandWidth
    }
    val bins = cross.groupingBy { (it / bandHeight).toInt() }.eachCount()
    val peak = bins.maxByOrNull { it.value }?.key ?: return hits
    val lower = (peak - 1) * bandHeight
    val upper = (peak + 2) * bandHeight
    val banded = hits.filter { crossAxis(it) in lower..upper }
    // If the band holds fewer points than the fit needs, every hit is kept instead.
    return if (banded.size >= pipeline.fitMinPoints) banded else hits
  }

  /**
   * The cell is estimated as the median of the gaps below fitSmallGapMultiplier times the
   * 20th-percentile gap. Each hit then votes for an origin using its OCR value, where label k is
   * centred at origin + (k - 0.5) * cell. The seed is refined by one least-squares round per
   * tolerance. Matched hits get geometric indexes from their position, and the OCR value is used
   * only in the seeding vote.
   */
  private fun fitNumberAxis(
    hits: List<PinPinDouNumberPosition>,
    pipeline: PinPinDouNumberGridPipeline,
    position: (PinPinDouNumberPosition) -> Double,
  ): PinPinDouAxisFit? {
    if (hits.size < pipeline.fitMinPoints) return null
    val positions = hits.map(position).sorted()
    val gaps = (1 until positions.size)
      .map { positions[it] - positions[it - 1] }
      .filter { it > pipeline.fitGapMin }
    if (gaps.size < pipeline.fitMinPoints - 1) return null
    val sortedGaps = gaps.sorted()
    // This is the 20th-percentile gap: with 10 gaps it is sortedGaps[2]. Large jumps over missing
    // labels are then excluded as multiples of it.
    val baseline = sortedGaps[sortedGaps.size / 5]
    val smallGaps = sortedGaps.filter { it < pipeline.fitSmallGapMultiplier * baseline }.sorted()
    if (smallGaps.isEmpty()) return null
    var cell = smallGaps[smallGaps.size / 2]
    // The negated comparison also rejects NaN.
    if (!(cell > 1.0)) return null

    // Each hit implies an origin. With cell 30, label 3 at 175 gives 175 - 2.5*30 = 100. Hits that
    // agree fall into the same bin, which is max(4, 0.4*cell) wide.
    val histogramBins = hits
      .map { position(it) - (it.value - 0.5) * cell }
      .groupBy { roundHalfAwayFromZero(it / max(4.0, 0.4 * cell)).toInt() }
    val dominantBin = histogramBins.maxByOrNull { it.value.size }?.key ?: return null
    val seedPositions = (histogramBins[dominantBin - 1].orEmpty() +
      histogramBins[dominantBin].orEmpty() +
      histogramBins[dominantBin + 1].orEmpty()).sorted()
    // At least three agreeing seeds are needed, whatever fitMinPoints is.
    if (seedPositions.size < 3) return null
    var origin = seedPositions[seedPositions.size / 2]

    var matches = emptyList<Pair<PinPinDouNumberPosition, Int>>()
    val rounds = mutableListOf<PinPinDouFitRound>()
    // Each round rematches every hit against the previous round's line. If any round has too few
    // matches or a non-positive slope, the whole fit returns null. The matches from the last round
    // become the inliers.
    pipeline.fitTolerances.forEachIndexed { roundIndex, tolerance ->
      val floatIndexes = mutableListOf<Double>()
      val roundPositions = mutableListOf<Double>()
      val roundMatches = mutableListOf<Pair<PinPinDouNumberPosition, Int>>()
      hits.forEach { hit ->
        val x = position(hit)
        // With origin 100 and cell 30, a hit at 175 gives (175-100)/30 + 0.5 = 3.0, which is index
        // 3.
        val floatIndex = (x - origin) / cell + 0.5
        val rounded = roundHalfAwayFromZero(floatIndex)
        // The first condition admits only indexes 1 and up. The second admits only hits whose
        // fractional offset from a cell centre is within this round's tolerance.
        if (floatIndex > 0.5 && abs(floatIndex - rounded) < tolerance) {
          floatIndexes.add(rounded)
          roundPositions.add(x)
          roundMatches.add(hit to rounded.toInt())
        }
      }
      if (floatIndexes.size < pipeline.fitMinPoints) return null
      val line = leastSquares(floatIndexes, roundPositions) ?: return null
      if (!(line.second > pipeline.minCellSlope)) return null
      // The regression gives position = intercept + slope * index. Adding half a slope moves back
      // to the leading edge of cell 1, which keeps origin consistent with the (index - 0.5)
      // formula.
      origin = line.first + 0.5 * line.second
      cell = line.second
      matches = roundMatches
      rounds.add(
        PinPinDouFitRound(
          round = roundIndex,
          tolerance = tolerance,
          origin = origin,
          cell = cell,
          inlierCount = floatIndexes.size,
        )
      )
    }

    val inliers = matches.map { (hit, index) ->
      val predicted = origin + (index - 0.5) * cell
      PinPinDouInlier(
        hit = hit,
        geomIndex = index,
        residual = position(hit) - predicted,
      )
    }

    if (inliers.size < pipeline.fitMinPoints) return null
    // The highest matched geometric index becomes the row or column count.
    val maxIndex = inliers.maxOfOrNull { it.geomIndex } ?: return null
    val rms = sqrt(inliers.sumOf { it.residual * it.residual } / inliers.size)
    return PinPinDouAxisFit(
      origin = origin,
      cell = cell,
      peakIndex = maxIndex,
      supportCount = inliers.size,
      rms = rms,
      maxAbsResidual = inliers.maxOfOrNull { abs(it.residual) } ?: 0.0,
      rounds = rounds,
      inliers = inliers,
    )
  }

  /**
   * Ordinary least squares for ys = intercept + slope * xs. It returns null for fewer than two
   * points, mismatched lengths, or when all xs are equal and the denominator vanishes.
   */
  private fun leastSquares(xs: List<Double>, ys: List<Double>): Pair<Double, Double>? {
    if (xs.size < 2 || xs.size != ys.size) return null
    val n = xs.size.toDouble()
    var sumX = 0.0
    var sumY = 0.0
    var sumXX = 0.0
    var sumXY = 0.0
    for (index in xs.indices) {
      val x = xs[index]
      val y = ys[index]
      sumX += x
      sumY += y
      sumXX += x * x
      sumXY += x * y
    }
    val denominator = n * sumXX - sumX * sumX
    if (abs(denominator) <= 1e-9) return null
    val slope = (n * sumXY - sumX * sumY) / denominator
    val intercept = (sumY - slope * sumX) / n
    return intercept to slope
  }

  /**
   * Ties round away from zero, so 2.5 gives 3 and -2.5 gives -3.
   */
  private fun roundHalfAwayFromZero(value: Double): Double {
    return if (value >= 0) floor(value + 0.5) else ceil(value - 0.5)
  }

  /**
   * Splits the clamped region into chunks along one axis, each stretched by an overlap, so a
   * number near a boundary may be reported by both neighbouring chunks. Each chunk is cropped,
   * rescaled, recognized, and its numeric tokens are mapped back to bitmap coordinates. It returns
   * the hits together with one elapsed time per processed chunk.
   */
  private suspend fun recognizeAxisNumbers(
    bitmap: Bitmap,
    requested: DoubleRect,
    splitAlongX: Boolean,
    chunkCount: Int,
    pipeline: PinPinDouNumberGridPipeline,
  ): Pair<List<PinPinDouNumberPosition>, List<Long>> {
    val roi = requested.integralClamped(bitmap.width, bitmap.height)
      ?: return emptyList<PinPinDouNumberPosition>() to emptyList<Long>()
    // A chunkCount below 1 is treated as 1.
    val chunks = max(chunkCount, 1)
    val axisLength = if (splitAlongX) roi.width() else roi.height()
    // axisLength / chunks is integer division before the ratio is applied: 1000 px in 3 chunks
    // gives a base of 333.
    val overlap = (axisLength / chunks) * pipeline.chunkOverlapRatio
    val hits = mutableListOf<PinPinDouNumberPosition>()
    val timingsMs = mutableListOf<Long>()
    var failures = 0

    repeat(chunks) { chunkIndex ->
      coroutineContext.ensureActive()
      val startedAt = System.currentTimeMillis()
      val chunkRegion = if (splitAlongX) {
        DoubleRect(
          roi.left + roi.width().toDouble() * chunkIndex / chunks,
          roi.top.toDouble(),
          roi.width() / chunks.toDouble() + overlap,
          roi.height().toDouble(),
        )
      } else {
        DoubleRect(
          roi.left.toDouble(),
          roi.top + roi.height().toDouble() * chunkIndex / chunks,
          roi.width().toDouble(),
          roi.height() / chunks.toDouble() + overlap,
        )
      }
      // Clamping is against the bitmap, not the region, so overlap may reach past the region's far
      // edge. A chunk that clamps to nothing is skipped without counting as a failure.
      val chunkRect = chunkRegion.integralClamped(bitmap.width, bitmap.height) ?: return@repeat
      val crop = Bitmap.createBitmap(bitmap, chunkRect.left, chunkRect.top, chunkRect.width(), chunkRect.height())
      // The scale is ocrScale, capped so the longest side stays within 4096 px and the area within
      // 12 million pixels, with a floor of 0.1. A 2000x500 crop with ocrScale 3 gets min(2.048,
      // 3.46) = 2.048, which gives 4096x1024.
      val maxDimensionScale = 4096.toDouble() / max(crop.width, crop.height).toDouble()
      val pixelArea = max(1L, crop.width.toLong() * crop.height.toLong())
      val pixelAreaScale = sqrt(12_000_000.0 / pixelArea.toDouble())
      val scale = pipeline.ocrScale.coerceAtMost(minOf(maxDimensionScale, pixelAreaScale)).coerceAtLeast(0.1)
      val targetWidth = max(1, (crop.width * scale).toInt())
      val targetHeight = max(1, (crop.height * scale).toInt())
      val ocrBitmap = if (targetWidth == crop.width && targetHeight == crop.height) {
        crop
      } else {
        Bitmap.createScaledBitmap(crop, targetWidth, targetHeight, true)
      }
      // The ratios are recomputed from the real sizes, because the target dimensions were
      // truncated to integers.
      val scaleX = ocrBitmap.width.toDouble() / crop.width.toDouble()
      val scaleY = ocrBitmap.height.toDouble() / crop.height.toDouble()

      val recognizeTask = recognizer.process(InputImage.fromBitmap(ocrBitmap, 0))
      try {
        val text = recognizeTask.await()
        for (block in text.textBlocks) {
          for (line in block.lines) {
            for (element in line.elements) {
              val box = element.boundingBox ?: continue
              val elementText = element.text
              if (elementText.isEmpty()) continue
              decimalTokenRanges(elementText).forEach { range ->
                val value = elementText.substring(range.first, range.last + 1).toIntOrNull() ?: return@forEach
                // Zero, negative tokens and values above maxAxisValue are dropped.
                if (value !in 1..pipeline.maxAxisValue) return@forEach
                // The token's horizontal extent is estimated from the share of characters it
                // covers. In "(12)" with a 40 px box at left 100, range 1..2 maps to 110..130 in
                // OCR pixels before unscaling and offsetting.
                val denominator = max(elementText.length, 1).toDouble()
                val startFraction = range.first / denominator
                val endFraction = (range.last + 1) / denominator
                val left = chunkRect.left + (box.left + box.width() * startFraction) / scaleX
                val right = chunkRect.left + (box.left + box.width() * endFraction) / scaleX
                val top = chunkRect.top + box.top / scaleY
                val bottom = chunkRect.top + box.bottom / scaleY
                val bounds = RectF(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat())
                hits.add(
                  PinPinDouNumberPosition(
                    text = elementText.substring(range.first, range.last + 1),
                    value = value,
                    cx = bounds.centerX().toDouble(),
                    cy = bounds.centerY().toDouble(),
                    confidence = element.confidence.toDouble(),
                    bbox = bounds,
                    chunkIndex = chunkIndex,
                    true,
                    null,
                  )
                )
              }
            }
          }
        }
      } catch (cancelled: CancellationException) {
        // The OCR task may still be reading the bitmaps, so they are recycled once it completes.
        recognizeTask.addOnCompleteListener {
          if (ocrBitmap !== crop && !ocrBitmap.isRecycled) ocrBitmap.recycle()
          if (crop !== bitmap && !crop.isRecycled) crop.recycle()
        }
        throw cancelled
      } catch (failure: Throwable) {
        // A failed chunk adds no hits, but its timing is still recorded.
        failures += 1
      }
      if (ocrBitmap !== crop) {
        ocrBitmap.recycle()
      }
      // A chunk covering the whole bitmap is the caller's bitmap itself, which stays in use.
      if (crop !== bitmap) crop.recycle()
      // Checked again after recycling, so a chunk cancelled here records no timing.
      coroutineContext.ensureActive()
      timingsMs.add(System.currentTimeMillis() - startedAt)
    }
    coroutineContext.ensureActive()
    // The exception is raised only when every chunk failed. Skipped chunks do not count toward
    // this.
    if (failures == chunks) throw PinPinDouNumberGridOcrException("numberGrid OCR failed")
    return hits to timingsMs
  }

  /**
   * The y axis goes first, because the top strip's position and height are derived from the y fit.
   */
  suspend fun detect(
    bitmap: Bitmap,
    competitorExact: Boolean,
    cellAspectTolerance: Double,
    pipeline: PinPinDouNumberGridPipeline = PinPinDouNumberGridPipeline.DEFAULT,
  ): PinPinDouNumberGridResult {
    // Images under 16 px on either side are rejected.
    if (bitmap.width < 16 || bitmap.height < 16) throw PinPinDouNumberGridException("numberGrid image is invalid")
    val detectionStartedAt = System.currentTimeMillis()
    val yRequested = DoubleRect(
      x = 0.0,
      y = 0.0,
      width = bitmap.width.toDouble() * pipeline.leftStripRatio,
      height = bitmap.height.toDouble(),
    )
    val yStartedAt = System.currentTimeMillis()
    val (yHits, yTimings) = recognizeAxisNumbers(bitmap, yRequested, false, pipeline.verticalChunks, pipeline)
    val yMs = System.currentTimeMillis() - yStartedAt
    val xStartedAt = System.currentTimeMillis()
    // Row labels are banded by horizontal centre and fitted on vertical centre. The x axis below
    // does the reverse.
    val yBanded = dominantCrossAxisBand(yHits, pipeline) { it.cx }
    val yFit = fitNumberAxis(yBanded, pipeline) { it.cy }
      ?: throw PinPinDouNumberGridException("numberGrid y-axis fit failed")
    // The strip starts topStripYOffsetCells row heights above the y origin, clamped at 0. Its
    // height is cut off at the bitmap bottom. With origin 300, cell 40 and an offset of 1.5, it
    // starts at 240.
    val xRowTop = max(0.0, yFit.origin - pipeline.topStripYOffsetCells * yFit.cell)
    val xRowHeight = min(pipeline.topStripHeightCells * yFit.cell, bitmap.height.toDouble() - xRowTop)
    if (xRowHeight <= 0) throw PinPinDouNumberGridException("numberGrid x-axis fit failed")
    val xRequested = DoubleRect(0.0, xRowTop, bitmap.width.toDouble(), xRowHeight)
    val xOcrStartedAt = System.currentTimeMillis()
    val (xHits, xTimings) = recognizeAxisNumbers(bitmap, xRequested, true, pipeline.horizontalChunks, pipeline)
    val xMs = System.currentTimeMillis() - xOcrStartedAt
    val xBanded = dominantCrossAxisBand(xHits, pipeline) { it.cy }
    val xFit = fitNumberAxis(xBanded, pipeline) { it.cx }
      ?: throw PinPinDouNumberGridException("numberGrid x-axis fit failed")
    val minCell = min(xFit.cell, yFit.cell)
    // Cells of 30 and 33 give 3/30 = 0.1.
    val cellAspectError = if (minCell > 0) abs(xFit.cell - yFit.cell) / minCell else Double.POSITIVE_INFINITY
    // A positive tolerance is capped at 1.0, and a non-positive one falls back to the default.
    val retryTolerance = if (cellAspectTolerance > 0) min(1.0, cellAspectTolerance) else DEFAULT_CELL_ASPECT_TOLERANCE
    // When competitorExact is set, the aspect check is skipped.
    if (!competitorExact && cellAspectError > retryTolerance) {
      throw PinPinDouNumberGridException("numberGrid cell aspect mismatch: $cellAspectError")
    }
    // This covers the time from the end of the y OCR onward, minus the x OCR time. That leaves
    // banding, fitting and strip setup.
    val totalMs = max(0L, System.currentTimeMillis() - xStartedAt - xMs)
    val elapsedMs = System.currentTimeMillis() - detectionStartedAt
    return PinPinDouNumberGridResult(
      originX = xFit.origin,
      originY = yFit.origin,
      cellW = xFit.cell,
      cellH = yFit.cell,
      cols = xFit.peakIndex,
      rows = yFit.peakIndex,
      diagnostics = PinPinDouNumberGridDiagnostics(
        xInliers = xFit.supportCount,
        yInliers = yFit.supportCount,
        xHits = xBanded.size,
        yHits = yBanded.size,
        cellAspectDiff = cellAspectError,
        guardTriggered = false,
        yOcrMs = yMs,
        xOcrMs = xMs,
        fitMs = totalMs,
        totalMs = elapsedMs,
      ),
      evidence = PinPinDouNumberGridEvidence(
        x = PinPinDouAxisEvidence(xHits, xBanded, xFit),
        y = PinPinDouAxisEvidence(yHits, yBanded, yFit),
        pipeline = pipeline,
        chunkTimingsMs = yTimings + xTimings,
      ),
    )
  }

  /**
   * Runs the chunked OCR on a caller-chosen region, taking the chunk count from the pipeline
   * setting for the split direction.
   */
  suspend fun recognizeAxis(
    bitmap: Bitmap,
    roi: RectF,
    splitAlongX: Boolean,
    pipeline: PinPinDouNumberGridPipeline = PinPinDouNumberGridPipeline.DEFAULT,
  ): Pair<List<PinPinDouNumberPosition>, List<Long>> {
    return recognizeAxisNumbers(
      bitmap = bitmap,
      requested = DoubleRect(roi.left.toDouble(), roi.top.toDouble(), roi.width().toDouble(), roi.height().toDouble()),
      splitAlongX = splitAlongX,
      chunkCount = if (splitAlongX) pipeline.horizontalChunks else pipeline.verticalChunks,
      pipeline = pipeline,
    )
  }
}
