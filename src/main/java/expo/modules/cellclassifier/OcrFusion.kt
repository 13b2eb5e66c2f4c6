/*
 * Replaces per-cell classification codes with codes read by OCR from the same image. parseConfig
 * turns optional JSON into an OcrFusionConfig and falls back to disabled on any error. runFusion
 * reads text with ML Kit, extracts letter-plus-digits tokens with estimated centers, and maps each
 * token to a grid cell by splitting the bitmap evenly into rows×cols. It keeps the nearest token
 * per cell, then walks the cells, replacing a code only when the token is a known, different
 * label. Each outcome is counted into FusionStats, and the output list keeps the input's size and
 * order.
 */
package expo.modules.cellclassifier

import android.graphics.Bitmap
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.json.JSONObject
import java.util.ArrayList
import java.util.LinkedHashMap
import kotlin.math.max
import kotlin.math.sqrt

object OcrFusion {
    /**
     * 解析 OCR 融合配置;解析失败返回 disabled,不阻塞分类。
     */
    fun parseConfig(json: String?): OcrFusionConfig {
        // A null or empty string means disabled, with no code filter.
        if (json.isNullOrEmpty()) return OcrFusionConfig(enabled = false, codes = null)
        return try {
            val root = JSONObject(json)
            val enabled = root.optBoolean("enabled", false)
            val codesArr = root.optJSONArray("codes")
            // A missing or empty array, or entries that all trim to empty, give null, meaning no
            // filtering rather than filtering every cell out.
            val codes = if (codesArr != null && codesArr.length() > 0) {
                val list = ArrayList<String>()
                for (i in 0 until codesArr.length()) {
                    // Entries are trimmed and uppercased. The later contains(cell.code) check is
                    // case-sensitive against them.
                    val c = codesArr.optString(i, "").trim().uppercase()
                    if (c.isNotEmpty()) list.add(c)
                }
                list.toSet().takeIf { it.isNotEmpty() }
            } else null
            OcrFusionConfig(enabled = enabled, codes = codes)
        } catch (e: Exception) {
            android.util.Log.w("OcrFusion", "parseConfig failed: ${e.message}")
            OcrFusionConfig(enabled = false, codes = null)
        }
    }

    /**
     * One uppercase letter followed by one or two digits; findAll does not overlap, so "A1B2"
     * yields A1 and B2, and "A123" yields only A12.
     */
    private val COLOR_PATTERN = Regex("[A-Z]\\d{1,2}")

    /**
     * 主入口:返回 (覆盖后 cells 列表, 统计)。
     * null 表示未启用、行列无效或 OCR 识别失败(交由调用方走降级路径)。
     */
    fun runFusion(
        fineBitmap: Bitmap,
        cells: List<Cell>,
        labels: List<String>,
        rows: Int,
        cols: Int,
        config: OcrFusionConfig
    ): Pair<List<Cell>, FusionStats>? {
        if (!config.enabled || rows <= 0 || cols <= 0) return null

        // ML Kit TextRecognizer(每次调用后 close)。
        val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
        val inputImage = InputImage.fromBitmap(fineBitmap, 0)

        val result = try {
            // runBlocking 把 ML Kit 异步转同步。
            runBlocking { recognizer.process(inputImage).await() }
        } catch (e: Exception) {
            android.util.Log.w("OcrFusion", "MLKit recognize failed: ${e.message}")
            return null
        } finally {
            // The recognizer is closed on success and on the early return from the catch.
            recognizer.close()
        }

        val imgW = fineBitmap.width.toDouble()
        val imgH = fineBitmap.height.toDouble()
        if (imgW <= 0 || imgH <= 0) return null

        val subtokens = ArrayList<OcrSubtoken>()
        for (block in result.textBlocks) {
            for (line in block.lines) {
                for (element in line.elements) {
                    // Text is uppercased before matching, so "a1" counts as "A1".
                    val text = element.text.uppercase().trim()
                    if (text.isEmpty()) continue
                    val box = element.boundingBox ?: continue
                    val x = box.left.toDouble()
                    val y = box.top.toDouble()
                    val w = box.width().toDouble()
                    val h = box.height().toDouble()
                    if (w <= 0 || h <= 0) continue
                    // Box width is split evenly per character. Example: x=100, w=60, text "XA12"
                    // gives charW 15, and match "A12" at index 1 gives cx = 100 + 15 + 45/2 =
                    // 137.5.
                    val charW = w / max(1, text.length)
                    for (match in COLOR_PATTERN.findAll(text)) {
                        val startIdx = match.range.first
                        val tokLen = match.value.length
                        val cx = x + startIdx * charW + (max(1.0, tokLen * charW)) / 2.0
                        val cy = y + h / 2.0
                        subtokens.add(OcrSubtoken(code = match.value, cx = cx, cy = cy, conf = 0.0))
                    }
                }
            }
        }

        // 投票器:每 (row, col) 取距格中心最近的 OCR 码
        val cellW = imgW / cols
        val cellH = imgH / rows
        val votes = LinkedHashMap<Pair<Int, Int>, Triple<String, Double, Double>>()
        for (st in subtokens) {
            if (st.cx < 0 || st.cy < 0) continue
            val col = (st.cx / cellW).toInt()
            val row = (st.cy / cellH).toInt()
            if (row !in 0 until rows || col !in 0 until cols) continue
            val cellCenterX = (col + 0.5) * cellW
            val cellCenterY = (row + 0.5) * cellH
            val dist = sqrt((st.cx - cellCenterX) * (st.cx - cellCenterX) +
                (st.cy - cellCenterY) * (st.cy - cellCenterY))
            // A token more than 0.7 of the larger cell side from the center is ignored; 50×50
            // cells give a 35px limit.
            if (dist > max(cellW, cellH) * 0.7) continue
            val key = row to col
            val existing = votes[key]
            // With strict <, the first token seen keeps the cell when two tokens are equally
            // distant.
            if (existing == null || dist < existing.third) {
                votes[key] = Triple(st.code, st.conf, dist)
            }
        }

        // 应用覆盖
        var overrides = 0
        var notHit = 0
        var invalidSkip = 0
        var unchanged = 0
        var filteredOut = 0
        val labelSet = labels.toSet()
        val updatedCells = ArrayList<Cell>(cells.size)
        for (cell in cells) {
            val key = cell.row to cell.col
            val hit = votes[key]

            // 候选列表过滤:源码命中 OR OCR 命中候选列表,才允许覆盖
            val candidates = config.codes
            if (candidates != null) {
                // cell.code is checked as-is against the uppercased list entries.
                val hitInList = candidates.contains(cell.code)
                val ocrInList = hit?.first?.let { candidates.contains(it) } ?: false
                // The cell passes if either code is listed: with list {A1}, a cell B2 read as A1
                // may become A1, and a cell A1 read as B2 may become B2.
                if (!hitInList && !ocrInList) {
                    filteredOut++
                    updatedCells.add(cell)
                    continue
                }
            }

            if (hit == null) {
                notHit++
                updatedCells.add(cell)
                continue
            }

            val ocrCode = hit.first
            // Only OCR codes that are existing labels may replace a code.
            if (!labelSet.contains(ocrCode)) {
                invalidSkip++
                updatedCells.add(cell)
                continue
            }

            if (ocrCode == cell.code) {
                unchanged++
                updatedCells.add(cell)
                continue
            }

            // An overridden cell gets a fixed confidence of 0.95 and source "ocr", and its
            // previous code is kept in cnnCode.
            overrides++
            updatedCells.add(
                cell.copy(
                    code = ocrCode,
                    confidence = 0.95f,
                    source = "ocr",
                    cnnCode = cell.code
                )
            )
        }

        // Each cell adds to exactly one counter, so the five counts sum to cells.size.
        val stats = FusionStats(
            overrideCount = overrides,
            notHit = notHit,
            invalidSkipped = invalidSkip,
            unchangedOcr = unchanged,
            filteredOut = filteredOut
        )
        return updatedCells to stats
    }
}
