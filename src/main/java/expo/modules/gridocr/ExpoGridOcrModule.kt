/*
 * Exposes an Expo native module that loads an image URI, optionally crops it, and then does one of
 * several jobs: detect a numbered grid, read numbers along one axis, warp a quadrilateral to a
 * rectangle, OCR rectangles, classify grid cells against a palette, or sample cell colours. Each
 * async function first checks for a React context, then launches the work on one shared background
 * coroutine scope and hands the promise to that coroutine. Grid detection and axis recognition
 * register their jobs by requestId in a shared map, so cancelNumberGrid can cancel either kind.
 * The run handlers validate input, clamp caller-tuned numbers into fixed ranges and turn results
 * into nested maps for JavaScript.
 */
package expo.modules.gridocr

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.RectF
import android.net.Uri
import android.util.Log

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.TimeoutCancellationException

class ExpoGridOcrModule : Module() {
  /**
   * SupervisorJob lets one failed or cancelled request end without cancelling the scope or the
   * other requests running in it.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  /**
   * Holds the jobs of both detectNumberGrid and recognizeNumberAxis in one key space, so an id in
   * use by either is a duplicate for the other until its job completes.
   */
  internal val numberGridJobs = ConcurrentHashMap<String, Job>()

  override fun definition() = ModuleDefinition {
    Name("ExpoGridOcr")

    AsyncFunction("supportsNumberGrid") { promise: Promise ->
      promise.resolve(true)
    }

    AsyncFunction("getNumberGridCapabilities") { promise: Promise ->
      promise.resolve(numberGridCapabilities())
    }

    AsyncFunction("cancelNumberGrid") { requestId: String, promise: Promise ->
      val normalized = requestId.trim()
      // Registration keys on requestId as given, so that is looked up first, then the trimmed id.
      // Resolves true only if a job was still registered; unknown or finished ids resolve false.
      val job = numberGridJobs.remove(requestId) ?: numberGridJobs.remove(normalized)
      job?.cancel(CancellationException("numberGrid cancelled"))
      promise.resolve(job != null)
    }

    // Rejects at once when there is no React context; otherwise the promise is passed into the
    // launched job.
    AsyncFunction("detectNumberGrid") { params: NumberGridParams, promise: Promise ->
      val ctx = appContext.reactContext
      if (ctx == null) {
        promise.reject("internal", "react context missing", null)
        return@AsyncFunction
      }

      // Launched lazily so the job is in the map before it can run; an eagerly started job could
      // finish and fire its removal hook before putIfAbsent, leaving a stale entry.
      val job = scope.launch(start = CoroutineStart.LAZY) { numberGridJob(ctx, params, promise) }
      // An empty requestId skips registration, so such a request cannot be cancelled by id.
      if (params.requestId.isNotEmpty()) {
        // putIfAbsent is atomic, so of two concurrent calls with the same id only one registers;
        // the other cancels its never-started job and rejects.
        if (numberGridJobs.putIfAbsent(params.requestId, job) != null) {
          job.cancel()
          promise.reject("invalid_input", "duplicate requestId", null)
          return@AsyncFunction
        }
        // The two-argument remove deletes the entry only while it still maps to this job, so a
        // newer job that reused the id keeps its entry.
        job.invokeOnCompletion { numberGridJobs.remove(params.requestId, job) }
      }
      job.start()
    }

    AsyncFunction("recognizeNumberAxis") { params: NumberAxisParams, promise: Promise ->
      val ctx = appContext.reactContext
      if (ctx == null) {
        promise.reject("internal", "react context missing", null)
        return@AsyncFunction
      }

      // Same lazy register-then-start sequence as detectNumberGrid, in the same map.
      val job = scope.launch(start = CoroutineStart.LAZY) { numberAxisJob(ctx, params, promise) }
      if (params.requestId.isNotEmpty()) {
        if (numberGridJobs.putIfAbsent(params.requestId, job) != null) {
          job.cancel()
          promise.reject("invalid_input", "duplicate requestId", null)
          return@AsyncFunction
        }
        job.invokeOnCompletion { numberGridJobs.remove(params.requestId, job) }
      }
      job.start()
    }

    AsyncFunction("warpPerspective") { params: PerspectiveWarpParams, promise: Promise ->
      val ctx = appContext.reactContext
      if (ctx == null) {
        promise.reject("internal", "react context missing", null)
        return@AsyncFunction
      }
      // Unlike grid and axis work, this job and the three below are not registered and cannot be
      // cancelled by id.
      scope.launch { warpPerspective(ctx, params, promise) }
    }

    AsyncFunction("classifyCells") { params: ClassifyCellsParams, promise: Promise ->
      val ctx = appContext.reactContext
      if (ctx == null) {
        promise.reject("internal", "react context missing", null)
        return@AsyncFunction
      }
      scope.launch { classifyCells(ctx, params, promise) }
    }

    AsyncFunction("ocrRegions") { params: OcrRegionsParams, promise: Promise ->
      val ctx = appContext.reactContext
      if (ctx == null) {
        promise.reject("internal", "react context missing", null)
        return@AsyncFunction
      }
      scope.launch { ocrRegions(ctx, params, promise) }
    }

    AsyncFunction("sampleCells") { params: SampleCellsParams, promise: Promise ->
      val ctx = appContext.reactContext
      if (ctx == null) {
        promise.reject("internal", "react context missing", null)
        return@AsyncFunction
      }
      scope.launch { sampleCells(ctx, params, promise) }
    }
  }

  // ---------- detectNumberGrid ----------

  internal suspend fun runNumberGrid(ctx: Context, params: NumberGridParams, promise: Promise) {
    if (params.imageUri.isEmpty()) { promise.reject("invalid_input", "imageUri required", null); return }

    // apiVersion 2 and later use the grid-orientation loader; version 1 uses the plain loader.
    val rawBitmap = try {
      if (params.apiVersion >= 2) ImageLoader.loadOrientedForGrid(ctx, params.imageUri) else ImageLoader.load(ctx, params.imageUri)
    } catch (e: ImageLoader.LoadError) {
      promise.reject("invalid_input", "load image failed: ${e.message}", e); return
    }
    // A coarseCrop that applyCoarseCrop turns down is rejected here, while ocrRegions,
    // classifyCells and sampleCells fall back to the whole image instead.
    val bitmap = if (params.coarseCrop != null) {
      applyCoarseCrop(rawBitmap, params.coarseCrop) ?: run {
        promise.reject("invalid_input", "coarseCrop invalid", null); return
      }
    } else rawBitmap

    try {
      // A positive tolerance is capped at 1.0, so 1.5 becomes 1.0; zero or the default -1 selects
      // the library default.
      val cellTol = if (params.cellAspectTol > 0) params.cellAspectTol.coerceAtMost(1.0) else PinPinDouNumberGrid.DEFAULT_CELL_ASPECT_TOLERANCE
      val pipeline = resolvedPipeline(params.pipeline)
      val evidenceOptions = resolvedEvidence(params.apiVersion, params.evidence)
      val detect = suspend { detectNumberGrid(bitmap, params, cellTol, pipeline) }
      // Clamped to 0..60 000 ms: 0 or a negative value means no timeout, and 90 000 becomes 60
      // 000.
      val timeoutMs = params.timeoutMs.coerceIn(0, 60_000)
      val result = if (timeoutMs > 0) {
        // On expiry withTimeout throws TimeoutCancellationException, which the first catch below
        // maps to the timeout code.
        withTimeout(timeoutMs.toLong()) { detect() }
      } else {
        detect()
      }
      val d = result.diagnostics
      // croppedWidth and croppedHeight give the bitmap after the coarse crop, the image the other
      // numbers refer to.
      val map = linkedMapOf<String, Any?>(
          "cellW" to result.cellW,
          "cellH" to result.cellH,
          "originX" to result.originX,
          "originY" to result.originY,
          "cols" to result.cols,
          "rows" to result.rows,
          "croppedWidth" to bitmap.width,
          "croppedHeight" to bitmap.height,
          "diag" to mapOf(
              "xInliers" to d.xInliers,
              "yInliers" to d.yInliers,
              "xHits" to d.xHits,
              "yHits" to d.yHits,
              "cellAspectDiff" to d.cellAspectDiff,
              "guardTriggered" to d.guardTriggered,
          ),
          "timingsMs" to mapOf(
              "yOcr" to d.yOcrMs,
              "xOcr" to d.xOcrMs,
              "fit" to d.fitMs,
              "total" to d.totalMs,
          ),
      )
      // The apiVersion key appears only for version 2 and up, so version 1 responses keep the
      // older shape with no evidence.
      if (params.apiVersion >= 2) map["apiVersion"] = 2
      if (evidenceOptions.enabled) map["evidence"] = evidenceMap(result.evidence, evidenceOptions)
      promise.resolve(map)
    } catch (e: TimeoutCancellationException) {
      promise.reject("timeout", "numberGrid timeout", e)
    } catch (e: PinPinDouNumberGridOcrException) {
      // OCR failures map to ocr_failed and fit failures to fit_failed; other exception types are
      // not caught here.
      promise.reject("ocr_failed", e.message ?: "numberGrid OCR failed", e)
    } catch (e: PinPinDouNumberGridException) {
      promise.reject("fit_failed", e.message ?: "numberGrid fit failed", e)
    }
  }

  /**
   * Evidence exists only for apiVersion 2 and up. Without an evidence record it is still enabled,
   * but with every include flag off it reports only counts, coverage and residuals.
   */
  private fun resolvedEvidence(apiVersion: Int, raw: NumberGridEvidenceParams?): PinPinDouEvidenceOptions {
    if (apiVersion < 2) return PinPinDouEvidenceOptions.DISABLED
    if (raw == null) return PinPinDouEvidenceOptions(
        enabled = true,
        includeRawHits = false,
        includeFilteredHits = false,
        includeInlierHits = false,
        includeFitDetails = false,
        includeChunkTimings = false,
        maxHitsPerAxis = 256,
    )
    // maxHitsPerAxis is clamped to 1..512, the limit advertised by getNumberGridCapabilities.
    return PinPinDouEvidenceOptions(
        enabled = true,
        includeRawHits = raw.includeRawHits,
        includeFilteredHits = raw.includeFilteredHits,
        includeInlierHits = raw.includeInlierHits,
        includeFitDetails = raw.includeFitDetails,
        includeChunkTimings = raw.includeChunkTimings,
        maxHitsPerAxis = raw.maxHitsPerAxis.coerceIn(1, 512),
    )
  }

  /**
   * Every caller-tunable value is clamped into a fixed range, e.g. verticalChunks 0 becomes 1 and
   * ocrScale 10.0 becomes 6.0. candidateCount is always 1 and the OCR languages are always the
   * defaults, whatever the caller sends.
   */
  private fun resolvedPipeline(raw: NumberGridPipelineParams?): PinPinDouNumberGridPipeline {
    if (raw == null) return PinPinDouNumberGridPipeline.DEFAULT
    // Non-finite values and values outside 0.01..1.0 are dropped and at most eight are kept,
    // matching maxFitRounds; an empty result falls back to the default tolerances.
    val tolerances = raw.fitTolerances
        .filter { it.isFinite() && it in 0.01..1.0 }
        .take(8)
    return PinPinDouNumberGridPipeline(
        leftStripRatio = raw.leftStripRatio.coerceIn(0.03, 0.50),
        verticalChunks = raw.verticalChunks.coerceIn(1, 40),
        horizontalChunks = raw.horizontalChunks.coerceIn(1, 40),
        chunkOverlapRatio = raw.chunkOverlapRatio.coerceIn(0.0, 0.80),
        ocrScale = raw.ocrScale.coerceIn(1.0, 6.0),
        topStripYOffsetCells = raw.topStripYOffsetCells.coerceIn(0.0, 5.0),
        topStripHeightCells = raw.topStripHeightCells.coerceIn(0.5, 5.0),
        candidateCount = 1,
        ocrLanguages = PinPinDouNumberGridPipeline.DEFAULT.ocrLanguages,
        maxAxisValue = raw.maxAxisValue.coerceIn(10, 1000),
        minBandBypassHits = raw.minBandBypassHits.coerceIn(1, 20),
        minBandWidth = raw.minBandWidth.coerceIn(1.0, 100.0),
        bandSpanDivisor = raw.bandSpanDivisor.coerceIn(5.0, 500.0),
        fitMinPoints = raw.fitMinPoints.coerceIn(3, 20),
        fitGapMin = raw.fitGapMin.coerceIn(0.5, 50.0),
        fitSmallGapMultiplier = raw.fitSmallGapMultiplier.coerceIn(1.05, 5.0),
        minCellSlope = raw.minCellSlope.coerceIn(0.1, 20.0),
        fitTolerances = tolerances.ifEmpty { PinPinDouNumberGridPipeline.DEFAULT.fitTolerances },
    )
  }

  /**
   * Builds one axis's evidence map and also returns whether any included hit list was cut at
   * maxHitsPerAxis.
   */
  private fun axisEvidenceMap(
      axis: PinPinDouAxisEvidence,
      options: PinPinDouEvidenceOptions,
  ): Pair<Map<String, Any?>, Boolean> {
    // Collected into a set, so duplicate geomIndex values count only once in the coverage.
    val inlierIndexes = axis.fit.inliers.map { it.geomIndex }.toSet()
    val firstIndex = inlierIndexes.minOrNull()
    val lastIndex = inlierIndexes.maxOrNull()
    // Coverage is the share of index positions between the lowest and highest inlier geomIndex
    // that hold an inlier: indexes {3,4,6} give 3 / (6-3+1) = 0.75, and no inliers give 0.0.
    val coverage = if (firstIndex != null && lastIndex != null && lastIndex >= firstIndex) {
      inlierIndexes.size.toDouble() / (lastIndex - firstIndex + 1).toDouble()
    } else {
      0.0
    }
    val map = linkedMapOf<String, Any?>(
        "rawHitCount" to axis.raw.size,
        "filteredHitCount" to axis.filtered.size,
        "inlierCount" to axis.fit.inliers.size,
        "inlierCoverage" to coverage,
        "rms" to axis.fit.rms,
        "maxAbsResidual" to axis.fit.maxAbsResidual,
    )
    // truncated reflects only the lists actually included; a long raw list that was not requested
    // does not set it.
    var truncated = false
    val maxHits = options.maxHitsPerAxis
    if (options.includeRawHits) {
      map["rawHits"] = axis.raw.take(maxHits).map { it.toMap() }
      truncated = truncated || axis.raw.size > maxHits
    }
    if (options.includeFilteredHits) {
      map["filteredHits"] = axis.filtered.take(maxHits).map { it.toMap() }
      truncated = truncated || axis.filtered.size > maxHits
    }
    if (options.includeInlierHits) {
      map["inlierHits"] = axis.fit.inliers.take(maxHits).map { it.hit.toMap(it.geomIndex, it.residual) }
      truncated = truncated || axis.fit.inliers.size > maxHits
    }
    if (options.includeFitDetails) {
      // Fit rounds are not limited by maxHitsPerAxis.
      map["rounds"] = axis.fit.rounds.map { it.toMap() }
    }
    return map to truncated
  }

  private fun evidenceMap(
      evidence: PinPinDouNumberGridEvidence,
      options: PinPinDouEvidenceOptions,
  ): Map<String, Any?> {
    // The combined result counts as truncated if either axis was.
    val (xMap, xTruncated) = axisEvidenceMap(evidence.x, options)
    val (yMap, yTruncated) = axisEvidenceMap(evidence.y, options)
    val map = linkedMapOf<String, Any?>(
        "platform" to "android",
        "ocrEngine" to "mlkit",
        "pipeline" to evidence.pipeline.toMap(),
        "truncated" to (xTruncated || yTruncated),
        "x" to xMap,
        "y" to yMap,
    )
    if (options.includeChunkTimings) {
      map["chunkTimingsMs"] = evidence.chunkTimingsMs
    }
    return map
  }

  /**
   * Static description of what this module accepts; its limits of 512 hits and 8 fit rounds mirror
   * the clamps in resolvedEvidence and resolvedPipeline.
   */
  private fun numberGridCapabilities(): Map<String, Any?> {
    return mapOf(
        "supported" to true,
        "moduleVersion" to "2.0.0",
        "apiVersions" to listOf(1, 2),
        "platform" to "android",
        "ocrEngine" to "mlkit",
        "defaultPipeline" to PinPinDouNumberGridPipeline.DEFAULT.toMap(),
        "evidenceLimits" to mapOf(
            "maxHitsPerAxis" to 512,
            "maxFitRounds" to 8,
        ),
        "features" to mapOf(
            "configurablePipeline" to true,
            "evidenceV2" to true,
            "timeout" to true,
            "cancellation" to true,
            "axisOcr" to true,
            "perspectiveWarp" to true,
            "multiCandidateOcr" to false,
            "configurableOcrLanguages" to false,
        ),
    )
  }

  internal suspend fun runNumberAxis(
      ctx: Context,
      params: NumberAxisParams,
      promise: Promise,
  ) {
    if (params.imageUri.isEmpty()) {
      promise.reject("invalid_input", "imageUri required", null)
      return
    }
    if (params.axis != "x" && params.axis != "y") {
      promise.reject("invalid_input", "axis must be x or y", null)
      return
    }
    // The budget checks the caller-declared source size, not the decoded bitmap. The Long product
    // avoids Int overflow: 6000x4000 = 24 000 000 passes, and 6000x4001 is rejected.
    if (params.sourceWidth <= 0 || params.sourceHeight <= 0 || params.sourceWidth.toLong() * params.sourceHeight > 24_000_000L) {
      promise.reject("invalid_input", "source image exceeds pixel budget", null)
      return
    }
    val rawBitmap = try {
      // Always uses the grid-orientation loader; this function takes no API version.
      ImageLoader.loadOrientedForGrid(ctx, params.imageUri)
    } catch (e: ImageLoader.LoadError) {
      promise.reject("invalid_input", "load image failed: ${e.message}", e)
      return
    }
    val bitmap = if (params.coarseCrop != null) {
      applyCoarseCrop(rawBitmap, params.coarseCrop) ?: run {
        promise.reject("invalid_input", "coarseCrop invalid", null)
        return
      }
    } else rawBitmap
    // roi is in the pixel space of the coarse-cropped bitmap; without it the whole bitmap is read.
    val crop = params.roi?.let {
      RectF(it.x.toFloat(), it.y.toFloat(), (it.x + it.w).toFloat(), (it.y + it.h).toFloat())
    } ?: RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat())
    // Written as a negated positive test so that a NaN width or height also fails.
    if (!(crop.width() > 0f && crop.height() > 0f)) {
      promise.reject("invalid_input", "roi invalid", null)
      return
    }
    val pipeline = resolvedPipeline(params.pipeline)
    val started = System.currentTimeMillis()
    try {
      // The result pair holds the hits first and the per-chunk timings second.
      val recognize = suspend { recognizeNumberAxis(bitmap, crop, params, pipeline) }
      val timeoutMs = params.timeoutMs.coerceIn(0, 60_000)
      val result = if (timeoutMs > 0) {
        withTimeout(timeoutMs.toLong()) { recognize() }
      } else {
        recognize()
      }
      // Only the first 512 hits are returned, and truncated tells the caller that more existed.
      val hits = result.first.take(512).map { it.toMap() }
      promise.resolve(mapOf(
          "hits" to hits,
          "truncated" to (result.first.size > 512),
          "croppedWidth" to bitmap.width,
          "croppedHeight" to bitmap.height,
          "pipeline" to pipeline.toMap(),
          "chunkTimingsMs" to result.second,
          "totalMs" to System.currentTimeMillis() - started,
      ))
    } catch (e: TimeoutCancellationException) {
      promise.reject("timeout", "number axis OCR timeout", e)
    } catch (e: PinPinDouNumberGridOcrException) {
      promise.reject("ocr_failed", e.message ?: "number axis OCR failed", e)
    }
  }

  // ---------- ocrRegions ----------

  internal suspend fun runOcrRegions(ctx: Context, params: OcrRegionsParams, promise: Promise) {
    if (params.imageUri.isEmpty()) { promise.reject("invalid_input", "imageUri required", null); return }
    if (params.rects.isEmpty()) { promise.reject("invalid_input", "rects required (empty)", null); return }

    val t0 = System.currentTimeMillis()
    val loaded = try {
      ImageLoader.load(ctx, params.imageUri)
    } catch (e: ImageLoader.LoadError) {
      promise.reject("invalid_input", "load image failed: ${e.message}", e); return
    }
    // An absent or rejected coarseCrop gives null, and the full decoded image is used.
    val cropped = applyCoarseCrop(loaded, params.coarseCrop)
    val bitmap = cropped ?: loaded
    val imgW = bitmap.width
    val imgH = bitmap.height
    // Decode time includes the coarse crop.
    val tDecode = (System.currentTimeMillis() - t0).toInt()

    // A negative upscaleTo becomes 0, which turns upscaling off; insetRatio is capped at 0.45 so
    // each rect keeps at least 10% of each side.
    val upscaleTo = max(0, params.upscaleTo)
    val insetRatio = params.insetRatio.coerceIn(0.0, 0.45)
    // Zero or negative falls back to 256.
    val ocrMaxLongSide = if (params.ocrMaxLongSide > 0) params.ocrMaxLongSide else 256
    val concurrency = params.concurrency.coerceIn(1, 16)

    val tOcrStart = System.currentTimeMillis()
    // Runs the region coroutines on at most concurrency threads of the default pool at once.
    val dispatcher = Dispatchers.Default.limitedParallelism(concurrency)
    // Each result is stored at its rect's index, so output order matches input order whatever the
    // finish order.
    val results = arrayOfNulls<Map<String, Any?>>(params.rects.size)
    val mutex = Any()
    // coroutineScope returns only after every launched region coroutine has finished.
    coroutineScope {
      params.rects.forEachIndexed { idx, r ->
        launch(dispatcher) {
          val out = ocrOneRegion(
            workingBitmap = bitmap,
            index = idx,
            rect = r,
            imgW = imgW,
            imgH = imgH,
            insetRatio = insetRatio,
            upscaleTo = upscaleTo,
            ocrMaxLongSide = ocrMaxLongSide,
          )
          synchronized(mutex) { results[idx] = out }
        }
      }
    }
    val tOcr = (System.currentTimeMillis() - tOcrStart).toInt()
    val tTotal = (System.currentTimeMillis() - t0).toInt()
    // ocrOneRegion returns a map on each of its paths, so a slot is filled whenever its coroutine
    // completes normally.
    val okCount = results.count { it != null }
    Log.d(TAG, "ocrRegions done: regions=${okCount}/${params.rects.size} ocrMs=$tOcr totalMs=$tTotal")

    promise.resolve(mapOf(
      "regions" to results.toList(),
      "timingsMs" to mapOf(
        "decode" to tDecode,
        "ocr" to tOcr,
        "total" to tTotal,
      ),
    ))
  }

  /**
   * Crops one rect, optionally upscales it, runs ML Kit on it and returns token boxes relative to
   * the crop's origin. A failed crop or OCR gives an empty entry with the same index, so one bad
   * region does not fail the batch.
   */
  internal suspend fun ocrOneRegion(
    workingBitmap: Bitmap,
    index: Int,
    rect: RectInput,
    imgW: Int,
    imgH: Int,
    insetRatio: Double,
    upscaleTo: Int,
    ocrMaxLongSide: Int,
  ): Map<String, Any?> {
    var x = rect.x
    var y = rect.y
    var w = rect.w
    var h = rect.h
    // Insets each side by insetRatio of the rect size: w = 40 with ratio 0.1 moves x by 4 and
    // leaves w = 32.
    if (insetRatio > 0) {
      val ix = w * insetRatio
      val iy = h * insetRatio
      x += ix; y += iy; w -= 2 * ix; h -= 2 * iy
    }
    // Rounds to whole pixels and clamps to the image, so a rect partly outside keeps only its
    // overlapping part.
    val cx = max(0, x.roundToInt())
    val cy = max(0, y.roundToInt())
    val cw = min(imgW, (x + w).roundToInt()) - cx
    val ch = min(imgH, (y + h).roundToInt()) - cy
    // Crops under 6 px on either side are skipped with ms = 0; this includes rects wholly outside
    // the image, whose width comes out negative.
    if (cw < 6 || ch < 6) return ocrOneRegionEmpty(index, 0)

    var sub: Bitmap = try {
      Bitmap.createBitmap(workingBitmap, cx, cy, cw, ch)
    } catch (_: Throwable) {
      return ocrOneRegionEmpty(index, 0)
    }
    var scale = 1.0
    val longSide = max(cw, ch)
    // Upscales only when the long side is below upscaleTo: a 20x30 crop with upscaleTo 128 gets
    // scale 128/30 ≈ 4.27, and larger crops keep scale 1.0.
    if (upscaleTo > 0 && upscaleTo > longSide) {
      scale = upscaleTo.toDouble() / longSide.toDouble()
      val m = Matrix().apply { postScale(scale.toFloat(), scale.toFloat()) }
      sub = Bitmap.createBitmap(sub, 0, 0, cw, ch, m, true)
    }

    val ocrStart = System.currentTimeMillis()
    val r: MLKitOcr.Result? = try {
      MLKitOcr.run(sub, ocrMaxLongSide)
    } catch (_: Throwable) {
      null
    }
    val ms = (System.currentTimeMillis() - ocrStart).toInt()
    // When OCR throws, the empty entry still carries the measured OCR time.
    if (r == null) return ocrOneRegionEmpty(index, ms)

    val tokens = r.tokens.map { t ->
      // undo the upscale; coordinates stay relative to the cropped region
      mapOf<String, Any?>(
        "text" to t.text,
        "x" to (t.x / scale),
        "y" to (t.y / scale),
        "w" to (t.w / scale),
        "h" to (t.h / scale),
        "conf" to t.conf,
      )
    }
    return mapOf(
      "index" to index,
      "rawElementTexts" to r.rawElementTexts,
      "tokens" to tokens,
      "ms" to ms,
    )
  }

  /**
   * Same keys as a successful region, so callers read every entry the same way.
   */
  private fun ocrOneRegionEmpty(index: Int, ms: Int): Map<String, Any?> = mapOf(
    "index" to index,
    "rawElementTexts" to emptyList<String>(),
    "tokens" to emptyList<Map<String, Any?>>(),
    "ms" to ms,
  )

  // ---------- classifyCells ----------

  internal suspend fun runClassify(ctx: Context, params: ClassifyCellsParams, promise: Promise) {
    if (params.imageUri.isEmpty()) { promise.reject("invalid_input", "imageUri required", null); return }
    if (params.rows <= 0 || params.cols <= 0) { promise.reject("invalid_input", "rows/cols must be > 0", null); return }
    if (params.cellSize <= 0) { promise.reject("invalid_input", "cellSize must be > 0", null); return }
    if (params.palette.isEmpty()) { promise.reject("invalid_input", "palette is empty", null); return }

    val loaded = try {
      ImageLoader.load(ctx, params.imageUri)
    } catch (e: ImageLoader.LoadError) {
      promise.reject("invalid_input", "load image failed: ${e.message}", e); return
    }
    val cropped = applyCoarseCrop(loaded, params.coarseCrop)
    val bitmap = cropped ?: loaded

    // Items are handed over as code/hex maps; an empty parse result is rejected below even though
    // params.palette was not empty.
    val palette = PaletteMatcher.buildEntries(
      params.palette.map { mapOf("code" to it.code, "hex" to it.hex) },
    )
    if (palette.isEmpty()) {
      promise.reject("invalid_input", "palette parsed empty (all hex invalid?)", null); return
    }

    try {
      // Any throwable from classification is logged and mapped to the internal code.
      val result = CellClassifier.classify(
        workingBitmap = bitmap,
        cellSize = params.cellSize,
        anchorX = params.anchorX,
        anchorY = params.anchorY,
        rows = params.rows,
        cols = params.cols,
        tokens = params.tokens.map { OcrTokenInput(it.text, it.x, it.y, it.w, it.h) },
        paletteEntries = palette,
      )
      Log.d(
        TAG,
        "classifyCells done: cells=${result.cells.size} ocr=${result.pathOcrCount} palette=${result.pathPaletteCount} " +
          "avgDeltaE=${result.avgDeltaE} highDeltaE=${result.highDeltaECount} totalMs=${result.timingsMs.total}",
      )
      promise.resolve(mapOf(
        "ok" to true,
        "cells" to result.cells.map {
          mapOf<String, Any?>(
            "row" to it.row,
            "col" to it.col,
            "code" to it.code,
            "confidence" to it.confidence,
            "source" to it.source,
            "deltaE" to it.deltaE,
          )
        },
        "summary" to run {
          // code → count
          val summary = HashMap<String, Int>()
          for (c in result.cells) {
            // Cells with an empty code are left out, so the summary totals can be less than the
            // cell count.
            if (c.code.isNotEmpty()) summary[c.code] = (summary[c.code] ?: 0) + 1
          }
          summary
        },
        "stats" to mapOf(
          "pathOcr" to result.pathOcrCount,
          "pathPalette" to result.pathPaletteCount,
          "emptyCount" to result.emptyCount,
          "avgDeltaE" to result.avgDeltaE,
          "highDeltaECount" to result.highDeltaECount,
        ),
        "timingsMs" to mapOf(
          "decode" to result.timingsMs.decode,
          "bucket" to result.timingsMs.bucket,
          "cells" to result.timingsMs.cells,
          "total" to result.timingsMs.total,
        ),
      ))
    } catch (t: Throwable) {
      Log.e(TAG, "classifyCells failed", t)
      promise.reject("internal", "classify failed: ${t.message}", t)
    }
  }

  // ---------- warpPerspective ----------

  internal suspend fun runPerspectiveWarp(ctx: Context, params: PerspectiveWarpParams, promise: Promise) {
    if (params.imageUri.isEmpty()) {
      promise.reject("invalid_input", "imageUri required", null)
      return
    }
    // Same caller-declared 24 000 000-pixel source budget as recognizeNumberAxis.
    if (params.sourceWidth <= 0 || params.sourceHeight <= 0 ||
        params.sourceWidth.toLong() * params.sourceHeight > 24_000_000L
    ) {
      promise.reject("invalid_input", "source image exceeds pixel budget", null)
      return
    }
    // Each output side must be 1..8192 and the area at most 16 777 216: 8192x2048 passes, and
    // 8192x4096 is rejected.
    if (params.outputWidth !in 1..8192 || params.outputHeight !in 1..8192 ||
        params.outputWidth.toLong() * params.outputHeight > 16_777_216L
    ) {
      promise.reject("invalid_input", "output size exceeds pixel budget", null)
      return
    }
    val rawBitmap = try {
      ImageLoader.loadOrientedForGrid(ctx, params.imageUri)
    } catch (e: ImageLoader.LoadError) {
      promise.reject("invalid_input", "load image failed: ${e.message}", e)
      return
    }
    val bitmap = if (params.coarseCrop != null) {
      applyCoarseCrop(rawBitmap, params.coarseCrop) ?: run {
        promise.reject("invalid_input", "coarseCrop invalid", null)
        return
      }
    } else rawBitmap
    val corner = params.corners
    val cornerValues = listOf(
        corner.topLeft.x, corner.topLeft.y,
        corner.topRight.x, corner.topRight.y,
        corner.bottomRight.x, corner.bottomRight.y,
        corner.bottomLeft.x, corner.bottomLeft.y,
    )
    // NaN or infinite corners are rejected before they are narrowed to floats.
    val cornersAreFinite = cornerValues.all { !it.isNaN() && !it.isInfinite() }
    if (!cornersAreFinite) {
      promise.reject("invalid_input", "corners must be finite", null)
      return
    }

    // Corners go in the order top-left, top-right, bottom-right, bottom-left.
    val warped = PerspectiveWarp.run(
        bitmap,
        PointF(corner.topLeft.x.toFloat(), corner.topLeft.y.toFloat()),
        PointF(corner.topRight.x.toFloat(), corner.topRight.y.toFloat()),
        PointF(corner.bottomRight.x.toFloat(), corner.bottomRight.y.toFloat()),
        PointF(corner.bottomLeft.x.toFloat(), corner.bottomLeft.y.toFloat()),
        params.outputWidth,
        params.outputHeight,
    )
    // A null warp result is reported as fit_failed.
    if (warped == null) {
      promise.reject("fit_failed", "perspective warp failed", null)
      return
    }
    // drop earlier warp outputs older than a day
    val cutoff = System.currentTimeMillis() - 24L * 60L * 60L * 1000L
    // Only files with the grid-warp- prefix are touched; listFiles returns null when the directory
    // cannot be listed, and then nothing is deleted.
    ctx.cacheDir.listFiles { file -> file.name.startsWith("grid-warp-") }?.forEach { file ->
      if (file.lastModified() < cutoff) file.delete()
    }
    // createTempFile inserts a unique part between prefix and suffix, so concurrent warps get
    // separate files, and the prefix matches the cleanup filter above.
    val output = File.createTempFile("grid-warp-", ".png", ctx.cacheDir)
    try {
      // PNG is lossless, so the quality value 100 has no effect on the output.
      FileOutputStream(output).use { stream ->
        if (!warped.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
          throw IllegalStateException("bitmap compress failed")
        }
      }
      promise.resolve(
          mapOf(
              "imageUri" to Uri.fromFile(output).toString(),
              "width" to params.outputWidth,
              "height" to params.outputHeight,
          ),
      )
    } catch (t: Throwable) {
      // On any failure, including a failed compress, the partial file is deleted and the exception
      // is rethrown to the caller.
      output.delete()
      throw t
    } finally {
      // Recycled on every path once the file attempt ends, because the result is read back from
      // the PNG.
      warped.recycle()
    }
  }

  // ---------- sampleCells ----------

  internal suspend fun runSampleCells(ctx: Context, params: SampleCellsParams, promise: Promise) {
    if (params.imageUri.isEmpty()) {
      promise.reject("invalid_input", "imageUri required", null)
      return
    }
    if (params.rects.isEmpty()) {
      promise.reject("invalid_input", "rects required (empty)", null)
      return
    }
    val tStart = System.currentTimeMillis()
    val loaded = try {
      ImageLoader.load(ctx, params.imageUri)
    } catch (e: ImageLoader.LoadError) {
      promise.reject("invalid_input", "load image failed: ${e.message}", e)
      return
    }
    // Falls back to the full image when the crop is absent or rejected.
    val bitmap = applyCoarseCrop(loaded, params.coarseCrop) ?: loaded
    val imgW = bitmap.width
    val imgH = bitmap.height
    // Pixels are decoded once and shared by every rect, and the decode time includes this step.
    val pixels = CellSampler.decodeToPixels(bitmap)
    val tDecode = (System.currentTimeMillis() - tStart).toInt()

    // Clamped to 0..64; 0 leaves patches out of the entries.
    val patchSize = params.patchSize.coerceIn(0, 64)
    val tSampleStart = System.currentTimeMillis()
    val results = ArrayList<Map<String, Any?>>(params.rects.size)
    for ((i, r) in params.rects.withIndex()) {
      val cx = r.x + r.w * 0.5
      val cy = r.y + r.h * 0.5
      // The shorter side serves as the cell size around the rect's centre, so a non-square rect is
      // sampled as a square.
      val cellSize = Math.min(r.w, r.h)

      // A null sample stays null in the entry rather than dropping the cell.
      val cornerRgb = CellSampler.sampleCellCorners(
        pixels,
        imgW,
        imgH,
        cx,
        cy,
        cellSize,
        params.cornerInset,
        params.cornerSize,
      )?.let { listOf(it.first, it.second, it.third) }

      val meanRgb = CellSampler.sampleCellMean(
        pixels,
        imgW,
        imgH,
        cx,
        cy,
        cellSize,
        params.subSampleRatio,
      )?.let { listOf(it.first, it.second, it.third) }

      val entry = HashMap<String, Any?>()
      entry["index"] = i
      entry["cornerRgb"] = cornerRgb
      entry["meanRgb"] = meanRgb
      // patchSize 8 adds a flat list of 8*8*3 = 192 values.
      if (patchSize > 0) {
        entry["patch"] = samplePatch(pixels, imgW, imgH, r, patchSize)
      }
      results.add(entry)
    }
    val tSample = (System.currentTimeMillis() - tSampleStart).toInt()
    val tTotal = (System.currentTimeMillis() - tStart).toInt()
    Log.d(
      TAG,
      "sampleCells done: cells=${results.size} patchSize=$patchSize sampleMs=$tSample totalMs=$tTotal",
    )
    promise.resolve(
      mapOf(
        "cells" to results,
        "timingsMs" to mapOf(
          "decode" to tDecode,
          "sample" to tSample,
          "total" to tTotal,
        ),
      ),
    )
  }

  /**
   * Downsample a cell rect to a [patchSize]×[patchSize] RGB grid using the
   * mean (box-filter) of source pixels. Outputs a flat list of 3*size*size
   * values in row-major order, RGB ∈ [0..255].
   */
  private fun samplePatch(
    pixels: IntArray,
    imgW: Int,
    imgH: Int,
    r: RectInput,
    patchSize: Int,
  ): List<Int> {
    // Starts as zeros, which remain for any sub-cell that covers no pixels.
    val out = IntArray(patchSize * patchSize * 3)
    // Sub-cell sizes are fractional: a 20 px wide rect at patchSize 4 gives cellW = 5.0.
    val cellW = r.w / patchSize.toDouble()
    val cellH = r.h / patchSize.toDouble()
    for (py in 0 until patchSize) {
      for (px in 0 until patchSize) {
        // With r.x = 10 and cellW = 5, px = 1 covers x0 = 15 to x1 = round(20) - 1 = 19, five
        // columns; the max with x0 keeps at least one column when a sub-cell is under a pixel
        // wide.
        val x0 = Math.max(0, (r.x + px * cellW).roundToInt())
        val y0 = Math.max(0, (r.y + py * cellH).roundToInt())
        // Clamping to imgW - 1 can put x1 below x0 for a sub-cell past the image edge, leaving the
        // loop empty and the output zero.
        val x1 = Math.min(imgW - 1, Math.max(x0, (r.x + (px + 1) * cellW).roundToInt() - 1))
        val y1 = Math.min(imgH - 1, Math.max(y0, (r.y + (py + 1) * cellH).roundToInt() - 1))
        var sumR = 0
        var sumG = 0
        var sumB = 0
        var count = 0
        for (yy in y0..y1) {
          val rowOff = yy * imgW
          for (xx in x0..x1) {
            // Reads bits 16-23, 8-15 and 0-7 of each int as red, green and blue.
            val c = pixels[rowOff + xx]
            sumR += (c shr 16) and 0xFF
            sumG += (c shr 8) and 0xFF
            sumB += c and 0xFF
            count++
          }
        }
        val base = (py * patchSize + px) * 3
        if (count > 0) {
          // Integer division truncates the mean: a sum of 500 over 3 pixels gives 166.
          out[base + 0] = sumR / count
          out[base + 1] = sumG / count
          out[base + 2] = sumB / count
        }
        // else leave zeros
      }
    }
    return out.toList()
  }

  // ---------- utilities ----------

  private fun applyCoarseCrop(bitmap: Bitmap, crop: CoarseCrop?): Bitmap? {
    // Returns null both for no crop and for a rejected one; each caller decides whether null means
    // the full image or an error.
    if (crop == null) return null
    val w = bitmap.width
    val h = bitmap.height
    val x = crop.x.roundToInt()
    val y = crop.y.roundToInt()
    val cw = crop.width.roundToInt()
    val ch = crop.height.roundToInt()
    // Sizes are rounded first, so a width of 0.4 rounds to 0 and is rejected.
    if (cw <= 0 || ch <= 0) return null
    // The start is clamped into the image and the size cut to what remains: on a 1000x800 image, x
    // = 950 with width 200 gives sx = 950, sw = 50, while x = 990 gives sw = 10, which is rejected
    // as under 16 px.
    val sx = max(0, min(x, w - 1))
    val sy = max(0, min(y, h - 1))
    val sw = max(1, min(cw, w - sx))
    val sh = max(1, min(ch, h - sy))
    if (sw < 16 || sh < 16) return null
    return Bitmap.createBitmap(bitmap, sx, sy, sw, sh)
  }

  private fun clampNineCount(n: Int): Int = if (n < 2) 2 else if (n > 10) 10 else n

  // ---------- Record types ----------

  class CoarseCrop : Record {
    /**
     * Crop values are pixels of the loaded bitmap and are rounded to whole pixels by
     * applyCoarseCrop.
     */
    @Field var x: Double = 0.0
    @Field var y: Double = 0.0
    @Field var width: Double = 0.0
    @Field var height: Double = 0.0
  }

  class NumberGridParams : Record {
    @Field var imageUri: String = ""
    @Field var coarseCrop: CoarseCrop? = null
    @Field var nineCount: Int = 3
    /**
     * -1 or any other non-positive value selects the default tolerance.
     */
    @Field var cellAspectTol: Double = -1.0
    /**
     * 2 and above switch on orientation-aware loading, evidence and the apiVersion key in the
     * result.
     */
    @Field var apiVersion: Int = 1
    /**
     * Empty means the job is not registered and cannot be cancelled.
     */
    @Field var requestId: String = ""
    @Field var strict: Boolean = false
    /**
     * 0 disables the timeout; values are clamped to 0..60 000 ms.
     */
    @Field var timeoutMs: Int = 0
    @Field var evidence: NumberGridEvidenceParams? = null
    @Field var pipeline: NumberGridPipelineParams? = null
  }

  class NumberGridEvidenceParams : Record {
    @Field var includeRawHits: Boolean = false
    @Field var includeFilteredHits: Boolean = false
    @Field var includeInlierHits: Boolean = false
    @Field var includeFitDetails: Boolean = false
    @Field var includeChunkTimings: Boolean = false
    /**
     * Clamped to 1..512 by resolvedEvidence.
     */
    @Field var maxHitsPerAxis: Int = 256
  }

  /**
   * resolvedPipeline clamps these values; candidateCount and ocrLanguages are not carried into the
   * resolved pipeline.
   */
  class NumberGridPipelineParams : Record {
    @Field var leftStripRatio: Double = 0.14
    @Field var verticalChunks: Int = 14
    @Field var horizontalChunks: Int = 9
    @Field var chunkOverlapRatio: Double = 0.08
    @Field var ocrScale: Double = 2.2
    @Field var topStripYOffsetCells: Double = 1.6
    @Field var topStripHeightCells: Double = 1.8
    @Field var candidateCount: Int = 1
    @Field var ocrLanguages: List<String> = listOf("en-US")
    @Field var maxAxisValue: Int = 400
    @Field var minBandBypassHits: Int = 4
    @Field var minBandWidth: Double = 15.0
    @Field var bandSpanDivisor: Double = 80.0
    @Field var fitMinPoints: Int = 4
    @Field var fitGapMin: Double = 3.0
    @Field var fitSmallGapMultiplier: Double = 1.6
    @Field var minCellSlope: Double = 1.0
    /**
     * Kept only when finite and within 0.01..1.0, and only up to eight of them.
     */
    @Field var fitTolerances: List<Double> = listOf(0.45, 0.3, 0.3)
  }

  class NumberAxisParams : Record {
    @Field var imageUri: String = ""
    @Field var coarseCrop: CoarseCrop? = null
    @Field var roi: RectInput? = null
    /**
     * Only "x" and "y" pass validation.
     */
    @Field var axis: String = "x"
    @Field var requestId: String = ""
    @Field var timeoutMs: Int = 0
    /**
     * The 0 defaults fail the pixel-budget check, so callers must send the source size.
     */
    @Field var sourceWidth: Int = 0
    @Field var sourceHeight: Int = 0
    @Field var pipeline: NumberGridPipelineParams? = null
  }

  class PointInput : Record {
    @Field var x: Double = 0.0
    @Field var y: Double = 0.0
  }

  class PerspectiveCornersParams : Record {
    @Field var topLeft: PointInput = PointInput()
    @Field var topRight: PointInput = PointInput()
    @Field var bottomRight: PointInput = PointInput()
    @Field var bottomLeft: PointInput = PointInput()
  }

  class PerspectiveWarpParams : Record {
    @Field var imageUri: String = ""
    @Field var coarseCrop: CoarseCrop? = null
    @Field var corners: PerspectiveCornersParams = PerspectiveCornersParams()
    /**
     * The 0 default fails the 1..8192 check, so callers must set both output sides.
     */
    @Field var outputWidth: Int = 0
    @Field var outputHeight: Int = 0
    @Field var sourceWidth: Int = 0
    @Field var sourceHeight: Int = 0
  }

  class RectInput : Record {
    @Field var x: Double = 0.0
    @Field var y: Double = 0.0
    @Field var w: Double = 0.0
    @Field var h: Double = 0.0
  }

  class OcrRegionsParams : Record {
    @Field var imageUri: String = ""
    @Field var coarseCrop: CoarseCrop? = null
    @Field var rects: List<RectInput> = emptyList()
    /**
     * Share of the rect size trimmed from each side, clamped to 0..0.45.
     */
    @Field var insetRatio: Double = 0.0
    /**
     * Target long side in pixels for upscaling small crops; 0 disables upscaling.
     */
    @Field var upscaleTo: Int = 128
    @Field var ocrMaxLongSide: Int = 256
    /**
     * Clamped to 1..16.
     */
    @Field var concurrency: Int = 8
  }

  class ClassifyToken : Record {
    @Field var text: String = ""
    @Field var x: Double = 0.0
    @Field var y: Double = 0.0
    @Field var w: Double = 0.0
    @Field var h: Double = 0.0
  }

  class PaletteItem : Record {
    @Field var code: String = ""
    @Field var hex: String = ""
  }

  class ClassifyCellsParams : Record {
    @Field var imageUri: String = ""
    @Field var coarseCrop: CoarseCrop? = null
    @Field var anchorX: Double = 0.0
    @Field var anchorY: Double = 0.0
    /**
     * The 0 default is rejected, as are cols and cellSize left at 0.
     */
    @Field var rows: Int = 0
    @Field var cols: Int = 0
    @Field var cellSize: Double = 0.0
    @Field var tokens: List<ClassifyToken> = emptyList()
    @Field var palette: List<PaletteItem> = emptyList()
  }

  class SampleCellsParams : Record {
    @Field var imageUri: String = ""
    @Field var coarseCrop: CoarseCrop? = null
    @Field var rects: List<RectInput> = emptyList()
    @Field var cornerInset: Double = 0.05
    @Field var cornerSize: Double = 0.25
    @Field var subSampleRatio: Double = 0.4
    /**
     * 0 by default, so patches are omitted unless requested.
     */
    @Field var patchSize: Int = 0
  }

  companion object {
    private const val TAG = "ExpoGridOcr"
  }

}
