/*
 * Assigns each cell of a grid image a palette color code. classify decodes the bitmap to pixels
 * once and puts the whole-image OCR tokens, plus any caller tokens, into cells by their center
 * point. It then runs classifyOneCell for every cell concurrently, which tries, in order, the
 * bucketed text, a blank check, OCR on the cropped cell, and finally the nearest palette color. A
 * post-pass revisits cells still marked empty and matches their corner color against cells whose
 * code came from text, or against the palette. The results array and hit counters are shared under
 * one lock, and the summary is built only after every cell task has finished.
 */
package expo.modules.gridocr

import android.graphics.Bitmap
import android.graphics.Matrix
import android.util.Log
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * 格子分类器。
 *
 * per-cell 执行：
 *   1. extract cell bitmap (inset 5%)
 *   2. if bitmap < 100px → upscale to 128px
 *   3. MLKit OCR per cell
 *   4. color candidate Regex + fuzzy char correction → lookup palette
 *   5. 失败 → fallback 单 cell 色板 nearest
 */
object CellClassifier {

    // ΔE → 置信度分档。
    private fun confidenceFromDeltaE(deltaE: Double): Double = when {
        // Each tier's lower bound falls into the next tier: a ΔE of exactly 3.0 gives 0.7, 10.0
        // gives 0.5 and 25.0 gives 0.2. Only the post-pass calls this, while colorMatchFallback
        // writes the same tiers inline.
        deltaE < 3.0 -> 0.85
        deltaE < 10.0 -> 0.7
        deltaE < 25.0 -> 0.5
        else -> 0.2
    }

    /**
     * Fraction of the cell's width trimmed from every side of the crop before per-cell OCR; a 40
     * px cell loses 2 px per side.
     */
    const val CELL_CROP_INSET_RATIO = 0.05
    const val UPSCALE_TARGET_SIZE = 128
    /**
     * Only the crop's width is compared with this; a narrower crop is scaled so its width becomes
     * UPSCALE_TARGET_SIZE.
     */
    const val MIN_CELL_SIZE_FOR_OCR = 100

    // 空白检测阈值：L > 90 且 chroma < 2 视为空白。
    const val EMPTY_CELL_MIN_L = 90.0
    /**
     * The per-cell check uses strict > and <, so L of exactly 90 is not blank there, while the
     * post-pass blank test uses >= on L.
     */
    const val EMPTY_CELL_MAX_CHROMA = 2.0

    // per-cell OCR 未命中时，chroma 低于此值判空。
    const val OCR_EMPTY_SECONDARY_CHROMA = 6.0

    // 颜色兜底 post-pass 阈值：空白判定、锚点 ΔE 上限、空白 cell 保留的 ΔE 上限。
    const val COLOR_BLANK_MIN_L = 90.0
    const val COLOR_BLANK_MAX_CHROMA = 2.0
    /**
     * An anchor within this ΔE is chosen even when a palette entry is closer; beyond it, the
     * anchor must be no worse than the palette match.
     */
    const val COLOR_ANCHOR_MAX_DELTA_E = 10.0
    /**
     * A blank-looking empty cell only takes a color if its chosen match is within this ΔE.
     */
    const val COLOR_BLANK_KEEP_MAX_DELTA_E = 6.0

    // per-cell OCR 并发上限。
    const val OCR_CONCURRENCY = 8

    // 颜色码格式：大写字母 + 1-2 位数字。
    private val cellColorPattern: Regex = Regex("[A-Z]\\d{1,2}")

    // 纠错候选：数字位上也收 O、I、L，纠错后再查色板。
    private val fuzzyColorPattern: Regex = Regex("[A-Z][\\dOIL]{1,2}")

    /**
     * Blocks the calling thread until the whole-image OCR and every cell task finish. Results come
     * back in row-major order, because each task writes slot row*cols+col.
     */
    fun classify(
        workingBitmap: Bitmap,
        cellSize: Double,
        anchorX: Double,
        anchorY: Double,
        rows: Int,
        cols: Int,
        tokens: List<OcrTokenInput>,
        paletteEntries: List<PaletteEntry>,
    ): ClassifyOutput {
        // 整图 OCR → token 按 cell 归类 → per-cell 并发分类 → 空白 cell 颜色兜底 → 统计日志。
        val tStart = System.currentTimeMillis()
        // Decoded once and only read afterwards, by every cell task and by the post-pass.
        val pixels = CellSampler.decodeToPixels(workingBitmap)
        val imgW = workingBitmap.width
        val imgH = workingBitmap.height
        val tAfterDecode = System.currentTimeMillis()
        val decodeMs = (tAfterDecode - tStart).toInt()

        Log.i(
            "CellClassifier",
            "=== BEGIN classify (hybrid: bigOCR + per-cell) ===",
        )
        Log.i("CellClassifier", "image size: ${imgW}x$imgH (decode ${decodeMs}ms)")
        Log.i(
            "CellClassifier",
            "grid: rows=$rows cols=$cols cellSize=$cellSize anchor=($anchorX,$anchorY)",
        )
        Log.i(
            "CellClassifier",
            "palette entries: ${paletteEntries.size}, ocr concurrency=$OCR_CONCURRENCY",
        )

        // 预建 palette code index，供按码快速查找
        val codeIndex = HashMap<String, PaletteEntry>(paletteEntries.size)
        // A later entry with the same code overwrites an earlier one, so a duplicate code resolves
        // to the last entry in the list.
        for (e in paletteEntries) codeIndex[e.code] = e

        // 整图 OCR（maxLongSide 取图像长边，不缩小）
        val imgMaxLongSide = maxOf(imgW, imgH)
        val tBigOcrStart = System.currentTimeMillis()
        // Tokens the caller supplies are bucketed along with the whole-image OCR's.
        val bigTokens: List<Token> = tokens.map { Token(it.text, it.x, it.y, it.w, it.h, 0.0) } + try {
            // Any failure yields no OCR tokens, so cells the caller gave none fall through to the
            // per-cell path.
            runBlocking { MLKitOcr.run(workingBitmap, imgMaxLongSide).tokens }
        } catch (e: Throwable) {
            // The exception is logged and swallowed, so only the caller's tokens reach the
            // buckets.
            Log.w("CellClassifier", "big-image OCR failed: ${e.message}")
            emptyList()
        }
        val bigOcrMs = (System.currentTimeMillis() - tBigOcrStart).toInt()
        Log.i(
            "CellClassifier",
            "big-image OCR (no downscale, maxLongSide=$imgMaxLongSide): tokens=${bigTokens.size} elapsed=${bigOcrMs}ms",
        )

        // token 按中心点归到 cell，key = row*cols + col
        val byCell = HashMap<Int, MutableList<Token>>()
        for (t in bigTokens) {
            // Example: anchorX 10, cellSize 20, and a token at x 50 with w 10 has center 55,
            // giving floor(45/20)=2, so col 2.
            val cx = t.x + t.w / 2.0
            val cy = t.y + t.h / 2.0
            // floor, so a center left of or above the anchor maps below 0 and is dropped.
            val col = floor((cx - anchorX) / cellSize).toInt()
            val row = floor((cy - anchorY) / cellSize).toInt()
            if (row in 0 until rows && col in 0 until cols) {
                // The key is row-major: with cols 4, row 1 col 2 becomes 6, which the post-pass
                // splits back as 6/4=1 and 6%4=2. Tokens centered outside the grid are dropped.
                byCell.getOrPut(row * cols + col) { mutableListOf() }.add(t)
            }
        }
        Log.i(
            "CellClassifier",
            "big-OCR tokens 归类到 ${byCell.size}/${rows * cols} cells",
        )

        // per-cell 并发分类
        val tCellLoopStart = System.currentTimeMillis()
        // A slot is filled only by its own cell task; awaitAll waits for every task before any
        // slot is read.
        val results = arrayOfNulls<CellClassifyResult>(rows * cols)
        var bigOcrHit = 0
        var ocrHit = 0
        var paletteHit = 0
        var emptyCount = 0
        // 空白预判（confidence 0.8）直接返回、未调用 OCR 的 cell 数
        var preSkipOcrCount = 0

        // 保护 results 与计数器的并发更新。
        val countersLock = Any()

        runBlocking {
            coroutineScope {
                // Tasks run on the Default pool limited to OCR_CONCURRENCY, so at most eight of
                // them hold threads at the same moment.
                val ocrDispatcher = Dispatchers.Default
                    .limitedParallelism(OCR_CONCURRENCY)
                val deferreds = mutableListOf<Deferred<Unit>>()
                for (row in 0 until rows) {
                    for (col in 0 until cols) {
                        // A cell with no bucketed token gets null, which classifyOneCell treats
                        // the same as an empty list.
                        val cellTokens = byCell[row * cols + col]
                        deferreds.add(
                            async(ocrDispatcher) {
                                val result = classifyOneCell(
                                    workingBitmap, pixels, imgW, imgH,
                                    row, col, cellSize, anchorX, anchorY,
                                    codeIndex, paletteEntries, cellTokens,
                                )
                                // Task bodies run in parallel, so the array write and the counter
                                // updates share this one lock.
                                synchronized(countersLock) {
                                    results[row * cols + col] = result
                                    when (result.source) {
                                        "palette" -> paletteHit++
                                        "big-ocr" -> bigOcrHit++
                                        "ocr" -> ocrHit++
                                        "empty" -> {
                                            // Among the shown returns, only the blank check before
                                            // OCR yields source empty with confidence 0.8, so this
                                            // counts the cells that skipped OCR for looking blank.
                                            emptyCount++
                                            if (result.confidence == 0.8) preSkipOcrCount++
                                        }
                                    }
                                }
                            },
                        )
                    }
                }
                // If any task fails, the failure propagates out of coroutineScope and out of
                // classify.
                deferreds.awaitAll()
            }
        }

        // 颜色兜底 post-pass：以 OCR 命中的 cell 为颜色锚点，给判空的 cell 做最近颜色匹配。
        // 第一遍：收集 OCR 命中 cell 的 Lab 作为锚点
        val anchorLab = mutableListOf<DoubleArray>()
        val anchorCode = mutableListOf<String>()
        val cellCount = rows * cols
        for (i in 0 until cellCount) {
            val r = results[i] ?: continue
            // Anchors are only cells whose code was read as text, from bucketed tokens or per-cell
            // OCR; palette results never become anchors.
            if (r.source == "ocr" || r.source == "big-ocr") {
                val rr = i / cols
                val cc = i % cols
                val cellCenterXAbs = anchorX + (cc + 0.5) * cellSize
                val cellCenterYAbs = anchorY + (rr + 0.5) * cellSize
                // Anchor colors use the same corner sampling as the empty cells, so both sides of
                // the comparison are measured the same way; a null sample adds no anchor.
                val raw = CellSampler.sampleCellCorners(pixels, imgW, imgH, cellCenterXAbs, cellCenterYAbs, cellSize)
                    ?: continue
                val (red, green, blue) = raw
                val (l, a, b) = LabConverter.rgbToLab(red, green, blue)
                anchorLab.add(doubleArrayOf(l, a, b))
                // anchorLab and anchorCode are filled together, so index ai refers to the same
                // cell in both.
                anchorCode.add(r.code)
            }
        }

        var fallbackHit = 0
        for (i in 0 until cellCount) {
            val r = results[i] ?: continue
            // Only cells still marked empty are reconsidered; codes from OCR or the palette are
            // kept.
            if (r.source != "empty") continue
            val rr = i / cols
            val cc = i % cols
            val cellCenterXAbs = anchorX + (cc + 0.5) * cellSize
            val cellCenterYAbs = anchorY + (rr + 0.5) * cellSize
            val raw = CellSampler.sampleCellCorners(pixels, imgW, imgH, cellCenterXAbs, cellCenterYAbs, cellSize)
                ?: continue
            val (red, green, blue) = raw
            val (l, a, b) = LabConverter.rgbToLab(red, green, blue)
            val chroma = sqrt(a * a + b * b)
            // This blank test uses L >= 90. A blank cell can still be assigned a color, but only
            // with a close match, as checked below.
            val isBlank = l >= COLOR_BLANK_MIN_L && chroma < COLOR_BLANK_MAX_CHROMA

            // 两路匹配：锚点最近、色板最近；锚点 ΔE ≤ 10 或不差于色板时取锚点。
            // 色差：ΔL、ΔC、ΔH 加权（SC = 1 + 0.045·C1，SH = 1 + 0.015·C1）。
            var bestColCode: String? = null
            var bestColCodeDist = Double.POSITIVE_INFINITY
            for (ai in anchorLab.indices) {
                val anchorL = anchorLab[ai][0]
                val anchorA = anchorLab[ai][1]
                val anchorB = anchorLab[ai][2]
                val dA = a - anchorA
                val dB = b - anchorB
                // dC is the chroma difference, and dH² is what remains of the a,b difference once
                // dC is removed. Rounding can make dH² slightly negative, so it is clamped to 0
                // before the square root.
                val dC = chroma - sqrt(anchorA * anchorA + anchorB * anchorB)
                val dH2 = dA * dA + dB * dB - dC * dC
                val dH = if (dH2 > 0.0) sqrt(dH2) else 0.0
                val tL = l - anchorL
                // The weights use the empty cell's own chroma. At chroma 20, SC is 1.9 and SH is
                // 1.3, so chroma and hue differences count for less on saturated cells.
                val tC = dC / (0.045 * chroma + 1.0)
                val tH = dH / (0.015 * chroma + 1.0)
                val d = sqrt(tL * tL + tC * tC + tH * tH)
                // The strict < keeps the first anchor when two are tied.
                if (d < bestColCodeDist) { bestColCodeDist = d; bestColCode = anchorCode[ai] }
            }
            var bestGlobalDist = Double.POSITIVE_INFINITY
            var bestGlobalCode: String? = null
            // The same distance is measured against every palette entry, using e.L, e.a and e.b as
            // its Lab values.
            for (e in paletteEntries) {
                val dA = a - e.a
                val dB = b - e.b
                val dC = chroma - sqrt(e.a * e.a + e.b * e.b)
                val dH2 = dA * dA + dB * dB - dC * dC
                val dH = if (dH2 > 0.0) sqrt(dH2) else 0.0
                val tL = l - e.L
                val tC = dC / (0.045 * chroma + 1.0)
                val tH = dH / (0.015 * chroma + 1.0)
                val d = sqrt(tL * tL + tC * tC + tH * tH)
                if (d < bestGlobalDist) { bestGlobalDist = d; bestGlobalCode = e.code }
            }

            // Example: anchor 9 against palette 4 picks the anchor, since 9 ≤ 10; anchor 12
            // against palette 8 picks the palette; anchor 12 against palette 15 picks the anchor.
            // With no anchors, the palette match is used.
            val useCol = bestColCode != null && (bestColCodeDist <= COLOR_ANCHOR_MAX_DELTA_E || bestColCodeDist <= bestGlobalDist)
            val finalCode = if (useCol) bestColCode else bestGlobalCode
            val finalDist = if (useCol) bestColCodeDist else bestGlobalDist
            // Null only when there are neither anchors nor palette entries.
            if (finalCode == null) continue
            // Example: a blank cell whose best distance is 7 stays empty; at 5 it is assigned a
            // color.
            if (isBlank && finalDist > COLOR_BLANK_KEEP_MAX_DELTA_E) continue

            val conf = confidenceFromDeltaE(finalDist)
            // Replaces the empty result in place. Source color is left out of the palette-only ΔE
            // statistics below.
            results[i] = CellClassifyResult(
                row = rr,
                col = cc,
                code = finalCode,
                confidence = conf,
                source = "color",
                deltaE = finalDist,
            )
            // Each reassigned cell moves one count from empty to paletteHit, so the returned
            // palette count includes post-pass colors.
            fallbackHit++
            emptyCount--
            paletteHit++
        }
        Log.i(
            "CellClassifier",
            "颜色兜底 post-pass: 锚点=${anchorLab.size} 兜底赋色=$fallbackHit 仍判空=$emptyCount",
        )

        // The start time is taken before the cell loop, so this covers both the cell loop and the
        // post-pass.
        val perCellMs = (System.currentTimeMillis() - tCellLoopStart).toInt()
        val totalMs = (System.currentTimeMillis() - tStart).toInt()

        // 统计 + 汇总日志
        val allResults: List<CellClassifyResult> = results.filterNotNull()
        val codeHistogram = HashMap<String, Int>()
        var minDeltaE = Double.POSITIVE_INFINITY
        var maxDeltaE = 0.0
        var sumDeltaE = 0.0
        var highCount = 0
        // min / max / sum 只统计 source = palette 的结果。
        for (r in allResults) {
            codeHistogram[r.code] = (codeHistogram[r.code] ?: 0) + 1
            if (r.source == "palette") {
                sumDeltaE += r.deltaE
                if (r.deltaE < minDeltaE) minDeltaE = r.deltaE
                if (r.deltaE > maxDeltaE) maxDeltaE = r.deltaE
                // Counts palette results with ΔE of 10 or more, the point where the confidence
                // tiers drop to 0.5.
                if (r.deltaE >= 10.0) highCount++
            }
        }
        // 无 palette 结果时 min 记为 0
        if (minDeltaE == Double.POSITIVE_INFINITY) minDeltaE = 0.0
        // The average is over the palette results the sum holds, not over paletteHit.
        val paletteDeltaCount = allResults.count { it.source == "palette" }
        // Counts only results with source palette, so the sum and the divisor cover the same set;
        // paletteHit also includes color results.
        val avgDeltaE = if (paletteDeltaCount > 0) sumDeltaE / paletteDeltaCount else 0.0

        val total = rows * cols
        // Each percentage divides by rows*cols.
        Log.i(
            "CellClassifier",
            "分档统计: big-ocr=$bigOcrHit (${bigOcrHit * 100.0 / total}%)" +
                " per-cell-ocr=$ocrHit (${ocrHit * 100.0 / total}%)" +
                " palette=$paletteHit (${paletteHit * 100.0 / total}%)" +
                " empty=$emptyCount (${emptyCount * 100.0 / total}%)",
        )
        Log.i(
            "CellClassifier",
            "pre-pass 跳过 OCR: $preSkipOcrCount cells (${preSkipOcrCount * 100.0 / total}%) — 节省的 OCR 调用",
        )
        // Computed as all cells minus those skipped by the blank check.
        val runOcrCount = total - preSkipOcrCount
        Log.i(
            "CellClassifier",
            "实际跑 OCR cells: $runOcrCount (${runOcrCount * 100.0 / total}%)",
        )
        Log.i(
            "CellClassifier",
            "ΔE stats (palette only): min=$minDeltaE avg=$avgDeltaE max=$maxDeltaE highCount(≥10)=$highCount",
        )
        // Codes with equal counts come out in no defined order, because HashMap iteration order is
        // unspecified.
        val top10 = codeHistogram.entries.sortedByDescending { it.value }.take(10)
        Log.i("CellClassifier", "code histogram top-10:")
        for (e in top10) {
            val pct = e.value * 100.0 / total
            Log.i("CellClassifier", "  ${e.key} → ${e.value} cells ($pct%)")
        }
        Log.i(
            "CellClassifier",
            "耗时: decode=${decodeMs}ms perCell=${perCellMs}ms total=${totalMs}ms (cells=$total, concurrency=$OCR_CONCURRENCY)",
        )
        Log.i("CellClassifier", "=== END classify ===")

        // The arguments are positional: the OCR count adds bigOcrHit and ocrHit, and the palette
        // count includes post-pass colors.
        return ClassifyOutput(
            allResults,
            bigOcrHit + ocrHit,
            paletteHit,
            emptyCount,
            avgDeltaE,
            highCount,
            ClassifyTimings(
                decodeMs,
                bigOcrMs,
                perCellMs,
                totalMs,
            ),
        )
    }

    /**
     * 单个 cell 的分类：
     *   1. big-OCR 归入本 cell 的 token 按 x 拼接 → 候选码命中 0.95，纠错命中 0.8
     *   2. 中心采样极亮、极低饱和 → NON_CODE 0.8（不调 OCR）
     *   3. cell bitmap 裁剪 + upscale → MLKit per-cell OCR → 命中 0.95，纠错命中 0.7
     *   4. chroma < OCR_EMPTY_SECONDARY_CHROMA → NON_CODE 0.7；否则 colorMatchFallback
     *
     * cell 太小（< 8px 或 cropW/H < 16）或裁剪失败 → 直接 colorMatchFallback（不调 OCR）。
     */
    internal suspend fun classifyOneCell(
        workingBitmap: Bitmap,
        pixels: IntArray,
        imgW: Int,
        imgH: Int,
        row: Int,
        col: Int,
        cellSize: Double,
        anchorX: Double,
        anchorY: Double,
        codeIndex: Map<String, PaletteEntry>,
        paletteEntries: List<PaletteEntry>,
        cellTokens: List<Token>?,
    ): CellClassifyResult {
        // 从 cellTokens 按 x 排序拼接的文本里搜候选码
        if (!cellTokens.isNullOrEmpty()) {
            // Tokens are joined left to right by x with no separator, so pieces "A" and "12" read
            // as "A12". Uppercasing lets lowercase OCR output match.
            val sorted = cellTokens.sortedBy { it.x }
            val rawText = sorted.joinToString("") { it.text }.trim().uppercase()
            val candidates = extractColorCandidates(rawText)
            for (c in candidates) {
                // The first candidate found in the palette wins; candidates missing from the index
                // are skipped.
                if (codeIndex.containsKey(c)) {
                    return CellClassifyResult(
                        row = row, col = col, code = c,
                        confidence = 0.95, source = "big-ocr",
                        deltaE = 0.0,
                    )
                }
            }
            // fuzzyCorrect 纠错（O→0, I/L→1）
            for (c in fuzzyColorPattern.findAll(rawText).map { it.value }) {
                // Example: "BO1" becomes "B01" and "AI" becomes "A1". The index is checked only
                // when the correction changed the text.
                val corrected = fuzzyCorrect(c)
                if (corrected != c && codeIndex.containsKey(corrected)) {
                    return CellClassifyResult(
                        row = row, col = col, code = corrected,
                        confidence = 0.8, source = "big-ocr",
                        deltaE = 0.0,
                    )
                }
            }
        }

        // cell 中心 Lab 采样
        val cellCenterXAbs = anchorX + (col + 0.5) * cellSize
        val cellCenterYAbs = anchorY + (row + 0.5) * cellSize
        // A null sample ends classification as empty with confidence 0, and no OCR is attempted.
        val corners = CellSampler.sampleCellCorners(pixels, imgW, imgH, cellCenterXAbs, cellCenterYAbs, cellSize)
            ?: return CellClassifyResult(
                row = row, col = col, code = "NON_CODE",
                confidence = 0.0, source = "empty",
                deltaE = 0.0,
            )
        val (r, g, b) = corners
        val (labL, labA, labB) = LabConverter.rgbToLab(r, g, b)
        val chroma = sqrt(labA * labA + labB * labB)

        // 极亮 + 极低饱和 → 空白，直接 NON_CODE，不调 OCR。
        if (labL > EMPTY_CELL_MIN_L && chroma < EMPTY_CELL_MAX_CHROMA) {
            // Returned before any cropping, so bright gray cells never reach OCR.
            return CellClassifyResult(
                row = row, col = col, code = "NON_CODE",
                confidence = 0.8, source = "empty",
                deltaE = 0.0,
            )
        }

        // cell bitmap 裁剪（5% inset）+ upscale + per-cell OCR
        val cellX = anchorX + col * cellSize
        val cellY = anchorY + row * cellSize
        // Cell bounds are rounded and clipped to the image. Example: cellX 95.6 with cellSize 20
        // gives x0 96 and x1 116, a width of 20.
        val x0 = max(0, cellX.roundToInt())
        val y0 = max(0, cellY.roundToInt())
        val x1 = min(imgW, (cellX + cellSize).roundToInt())
        val y1 = min(imgH, (cellY + cellSize).roundToInt())
        val w = x1 - x0
        val h = y1 - y0

        // 短路：cell 太小 → 单 cell 色板 fallback（不调 OCR API）
        if (w < 8 || h < 8) {
            // Cells this small skip OCR and get the nearest palette color from the corner sample.
            return colorMatchFallback(r, g, b, row, col, paletteEntries)
        }

        // inset 按宽度计算，两个方向共用
        val inset = (w * CELL_CROP_INSET_RATIO).toInt()
        val cropX = x0 + inset
        val cropY = y0 + inset
        val cropW = w - inset * 2
        val cropH = h - inset * 2

        // Example: w 17 gives inset 0 and a 17 px crop, which still goes to OCR; w 15 gives a 15
        // px crop and falls back.
        if (cropW < 16 || cropH < 16) {
            return colorMatchFallback(r, g, b, row, col, paletteEntries)
        }

        // 裁剪失败走 fallback
        var cellBitmap: Bitmap = try {
            // createBitmap throws if the rectangle leaves the source bitmap; the throw is caught
            // and routed to the palette fallback.
            Bitmap.createBitmap(workingBitmap, cropX, cropY, cropW, cropH)
        } catch (_: Throwable) {
            return colorMatchFallback(r, g, b, row, col, paletteEntries)
        }
        if (cellBitmap.width < MIN_CELL_SIZE_FOR_OCR) {
            // The scale comes from the width, and the height uses the same factor, so a 36 by 26
            // crop becomes about 128 by 92, with filtering on.
            val scale = UPSCALE_TARGET_SIZE.toFloat() / cellBitmap.width.toFloat()
            val matrix = Matrix().apply { postScale(scale, scale) }
            cellBitmap = Bitmap.createBitmap(
                cellBitmap, 0, 0, cropW, cropH, matrix, true,
            )
        }

        val ocrResult = try {
            // 256 goes in the same argument position as maxLongSide in the whole-image call.
            MLKitOcr.run(cellBitmap, 256)
        } catch (_: Throwable) {
            // Any OCR failure is treated as no text, which leads on to the chroma check below.
            null
        }
        if (ocrResult != null && ocrResult.rawElementTexts.isNotEmpty()) {
            // Element texts are joined with no separator, in the order MLKitOcr returns them, not
            // sorted by x like the bucketed tokens.
            val cellText = ocrResult.rawElementTexts.joinToString("").trim().uppercase()
            val cands = extractColorCandidates(cellText)
            for (cand in cands) {
                if (codeIndex.containsKey(cand)) {
                    return CellClassifyResult(
                        row = row, col = col, code = cand,
                        confidence = 0.95, source = "ocr",
                        deltaE = 0.0,
                    )
                }
            }
            // 纠错循环
            for (cand in fuzzyColorPattern.findAll(cellText).map { it.value }) {
                val corrected = fuzzyCorrect(cand)
                if (corrected != cand && codeIndex.containsKey(corrected)) {
                    // A corrected per-cell match scores 0.7, below the 0.8 given to a corrected
                    // whole-image match.
                    return CellClassifyResult(
                        row = row, col = col, code = corrected,
                        confidence = 0.7, source = "ocr",
                        deltaE = 0.0,
                    )
                }
            }
        }

        // OCR 未命中：低饱和判空，否则单 cell 色板 fallback
        if (chroma < OCR_EMPTY_SECONDARY_CHROMA) {
            // A low-chroma cell with no readable code is marked empty with 0.7; the post-pass may
            // still give it a color.
            return CellClassifyResult(
                row = row, col = col, code = "NON_CODE",
                confidence = 0.7, source = "empty",
                deltaE = 0.0,
            )
        }
        // A colored cell with no readable code gets the nearest palette entry.
        return colorMatchFallback(r, g, b, row, col, paletteEntries)
    }

    /**
     * 单 cell 色板最近匹配，按 ΔE 分档给置信度；无匹配时返回 NON_CODE。
     */
    private fun colorMatchFallback(
        r: Int, g: Int, b: Int,
        row: Int, col: Int,
        paletteEntries: List<PaletteEntry>,
    ): CellClassifyResult {
        // A null match ends as empty with confidence 0.
        val nearest = PaletteMatcher.findNearest(r, g, b, paletteEntries)
            ?: return CellClassifyResult(
                row = row, col = col, code = "NON_CODE",
                confidence = 0.0, source = "empty",
                deltaE = 0.0,
            )
        // This deltaE comes from PaletteMatcher, not from the post-pass distance formula.
        val (entry, deltaE) = nearest
        // Example: deltaE 7 gives 0.7, and 30 gives 0.2.
        val conf = when {
            deltaE < 3.0 -> 0.85
            deltaE < 10.0 -> 0.7
            deltaE < 25.0 -> 0.5
            else -> 0.2
        }
        return CellClassifyResult(
            row = row, col = col, code = entry.code,
            confidence = conf, source = "palette",
            deltaE = deltaE,
        )
    }

    /**
     * 提取 `[A-Z]\d{1,2}` 格式的候选码（字母打头，跳过纯数字）。
     */
    private fun extractColorCandidates(text: String): List<String> {
        // Matches are scanned left to right and never overlap: in "AB12" only "B12" matches, and
        // in "A123" "A12" is taken and the "3" is dropped.
        return cellColorPattern.findAll(text).map { it.value }.toList()
    }

    /**
     * 首字符不改，其余字符 O→0 / I、L→1。
     */
    private fun fuzzyCorrect(candidate: String): String {
        // Returns input too short to have a digit position unchanged.
        if (candidate.length < 2) return candidate
        val chars = CharArray(candidate.length)
        chars[0] = candidate[0]
        for (i in 1 until candidate.length) {
            val c = candidate[i]
            chars[i] = when (c) {
                'O' -> '0'
                'I', 'L' -> '1'
                else -> c
            }
        }
        // The result has the same length as the input, so a fuzzyColorPattern match stays 2 or 3
        // characters long.
        return String(chars)
    }
}
