package expo.modules.gridocr

import android.graphics.Bitmap

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/** An RGB colour as (r, g, b), each 0..255. */
typealias Rgb = Triple<Int, Int, Int>

object CellSampler {

    /** Decode an ARGB_8888 Bitmap into Android-packed IntArray pixels (0xAARRGGBB). */
    fun decodeToPixels(bitmap: Bitmap): IntArray {
        val w = bitmap.width
        val h = bitmap.height
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        return pixels
    }

    /**
     * Sample mean RGB over the four corner patches of a cell.
     *
     * @param pixels Android ARGB_8888 packed IntArray
     * @param cornerInset Fraction of cell size to inset from edges (0.05 = 5%).
     * @param cornerSize Fraction of cell size for each patch (0.25 = 25%).
     * @return Average RGB of all pixels in the corner patches, or null if no valid pixels.
     */
    fun sampleCellCorners(
        pixels: IntArray,
        imageWidth: Int,
        imageHeight: Int,
        cellCenterX: Double,
        cellCenterY: Double,
        cellSize: Double,
        cornerInset: Double = 0.05,
        cornerSize: Double = 0.25
    ): Rgb? {
        // The patch is at least 1 px even for tiny cells. For example, cellSize 40 gives patchPx
        // 10 and insetPx 2.
        val patchPx = max(1.0, cellSize * cornerSize)
        val insetPx = cellSize * cornerInset
        // Despite its name, halfSize is the full patch side in whole pixels, never below 1.
        val halfSize = patchPx.roundToInt().coerceAtLeast(1)
        val left = cellCenterX - cellSize / 2.0
        val top = cellCenterY - cellSize / 2.0

        // Corner rects: top-left, top-right, bottom-left, bottom-right.
        val rects = arrayOf(
            // Top-Left
            (left + insetPx) to (top + insetPx),
            // Top-Right
            (left + cellSize - insetPx - patchPx) to (top + insetPx),
            // Bottom-Left
            (left + insetPx) to (top + cellSize - insetPx - patchPx),
            // Bottom-Right
            (left + cellSize - insetPx - patchPx) to (top + cellSize - insetPx - patchPx)
        )

        var totalR = 0; var totalG = 0; var totalB = 0; var count = 0

        for ((rawX, rawY) in rects) {
            // Clamping can leave x0 > x1 when a patch lies wholly outside the image; such patches
            // are skipped.
            val x0 = max(0, rawX.roundToInt())
            val y0 = max(0, rawY.roundToInt())
            val x1 = min(imageWidth - 1, rawX.roundToInt() + halfSize - 1)
            val y1 = min(imageHeight - 1, rawY.roundToInt() + halfSize - 1)
            if (x0 > x1 || y0 > y1) continue
            for (py in y0..y1) {
                val row = py * imageWidth
                for (px in x0..x1) {
                    val c = pixels[row + px]
                    // Alpha is ignored; only the R, G and B bytes are summed.
                    totalR += (c shr 16) and 0xFF; totalG += (c shr 8) and 0xFF; totalB += c and 0xFF; count++
                }
            }
        }

        // Null only when every patch falls outside the image.
        if (count == 0) return null
        // Integer division truncates each channel mean.
        return Rgb(totalR / count, totalG / count, totalB / count)
    }

    // ─── Mean-RGB sampling ──────────────────────────────────────────────────

    /**
     * Sample mean RGB from center `subSampleRatio` of the cell.
     *
     * @param pixels Android ARGB_8888 packed IntArray
     * @param imageWidth image width in pixels
     * @param imageHeight image height in pixels
     * @param cellCenterX cell center x in image pixels
     * @param cellCenterY cell center y in image pixels
     * @param cellSize cell size in image pixels
     * @param subSampleRatio fraction of cell to sample (0.4 = 40%)
     * @return Average RGB of the sampled region, or null if no valid pixels
     */
    fun sampleCellMean(
        pixels: IntArray,
        imageWidth: Int,
        imageHeight: Int,
        cellCenterX: Double,
        cellCenterY: Double,
        cellSize: Double,
        subSampleRatio: Double = 0.4
    ): Rgb? {
        val sampleSize = max(1.0, cellSize * subSampleRatio)
        // The sampled square is 2 × halfSize + 1 pixels wide. With cellSize 40 and ratio 0.4,
        // sampleSize is 16 and halfSize 8, giving a 17 × 17 square.
        val halfSize = (sampleSize / 2).toInt()
        val cx = cellCenterX.roundToInt()
        val cy = cellCenterY.roundToInt()

        var totalR = 0; var totalG = 0; var totalB = 0; var count = 0
        // If the center is off the image, a range is empty and count stays 0.
        for (py in max(0, cy - halfSize)..min(imageHeight - 1, cy + halfSize)) {
            val rowOffset = py * imageWidth
            for (px in max(0, cx - halfSize)..min(imageWidth - 1, cx + halfSize)) {
                val c = pixels[rowOffset + px]
                totalR += (c shr 16) and 0xFF
                totalG += (c shr 8) and 0xFF
                totalB += c and 0xFF
                count++
            }
        }
        if (count == 0) return null
        return Rgb(totalR / count, totalG / count, totalB / count)
    }
}
