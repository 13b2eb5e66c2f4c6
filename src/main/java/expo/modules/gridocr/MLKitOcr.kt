/*
 * Runs ML Kit Latin text recognition on a bitmap and reports sizes, timing and tokens in the
 * original image's coordinates. run shrinks the image when its long side exceeds maxLongSide,
 * recognizes that copy, then multiplies each element box by the width ratio to map it back. The
 * non-empty elements become raw tokens; ColorTokenParser.extract turns them into Result.tokens,
 * while the raw count and x-sorted texts are kept alongside.
 */
package expo.modules.gridocr

import android.graphics.Bitmap
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import kotlinx.coroutines.tasks.await
import kotlin.math.max

/**
 * Google ML Kit Text Recognition (v2) の共通ラッパー。
 *
 * 画像リサイズ → TextRecognizer 実行 → トークン抽出 → 色トークン抽出 のパイプラインを提供し、
 * 結果は `Result` データクラスで返す。
 *
 * パラメータ:
 *   - `maxLongSide`  … 認識器に渡す画像の長辺上限
 */
object MLKitOcr {
    /**
     * @property sentWidth  リサイズ後の **実際に ML Kit に渡した** 画像幅
     *   （未リサイズ時は元画像の幅と一致）
     * @property sentHeight リサイズ後の **実際に ML Kit に渡した** 画像高さ
     * @property rawElementTexts trim 済みで空でない全トークンのテキストを x 座標順に並べたもの
     */
    data class Result(
        val width: Int,
        val height: Int,
        val elapsedMs: Long,
        val tokens: List<Token>,
        val rawTokensCount: Int,
        val sentWidth: Int,
        val sentHeight: Int,
        val rawElementTexts: List<String> = emptyList(),
    )

    const val DEFAULT_MAX_LONG_SIDE: Int = 3000

    suspend fun run(
        bitmap: Bitmap,
        maxLongSide: Int = DEFAULT_MAX_LONG_SIDE,
    ): Result {
        val originalWidth = bitmap.width
        val originalHeight = bitmap.height
        val longSide = max(originalWidth, originalHeight)

        val scaledBitmap: Bitmap
        val scale: Double
        val sentWidth: Int
        val sentHeight: Int
        // Only a long side strictly above the limit triggers scaling; e.g. 4000x3000 with limit
        // 3000 gives ratio 0.75, a 3000x2250 copy and scale 4000/3000 ≈ 1.333.
        if (longSide > maxLongSide) {
            val ratio = maxLongSide.toDouble() / longSide
            // The floor of 1 keeps a very thin image from producing a zero dimension after
            // truncation.
            sentWidth = max(1, (originalWidth.toDouble() * ratio).toInt())
            sentHeight = max(1, (originalHeight * ratio).toInt())
            scaledBitmap = Bitmap.createScaledBitmap(bitmap, sentWidth, sentHeight, true)
            // 認識結果の座標を元画像の座標系に戻す倍率
            scale = originalWidth.toDouble() / sentWidth
        } else {
            scaledBitmap = bitmap
            scale = 1.0
            sentWidth = originalWidth
            sentHeight = originalHeight
        }

        val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
        // Rotation 0 means the bitmap is read as already upright.
        val inputImage = InputImage.fromBitmap(scaledBitmap, 0)

        val startedAt = System.currentTimeMillis()
        // This suspends until the ML Kit task completes, and a failed task surfaces as an
        // exception here. The recognizer is closed either way.
        val visionText: Text = recognizer.use { it.process(inputImage).await() }
        // The elapsed time covers only recognition, not scaling or token building.
        val elapsedMs = System.currentTimeMillis() - startedAt

        // 生トークン: 各 TextElement を 1 トークンとして取り出す。
        val rawTokens = ArrayList<Token>()
        for (block in visionText.textBlocks) {
            for (line in block.lines) {
                for (element in line.elements) {
                    // Elements that report no bounding box are skipped, since their position
                    // cannot be mapped back.
                    val box = element.boundingBox ?: continue
                    val text = element.text.trim()
                    // Whitespace-only elements are dropped after trimming, so they count in
                    // neither rawTokensCount nor rawElementTexts.
                    if (text.isEmpty()) continue
                    rawTokens.add(
                        Token(
                            text = text,
                            x = box.left.toDouble() * scale,
                            y = box.top.toDouble() * scale,
                            w = box.width().toDouble() * scale,
                            h = box.height().toDouble() * scale,
                            conf = element.confidence.toDouble(),
                        ),
                    )
                }
            }
        }

        val colorTokens = ColorTokenParser.extract(rawTokens)
        // Sorting is stable, so tokens sharing an x value keep ML Kit's block, line, element
        // order.
        val rawElementTexts = rawTokens
            .sortedBy { it.x }
            .map { it.text }
        return Result(
            width = originalWidth,
            height = originalHeight,
            elapsedMs = elapsedMs,
            tokens = colorTokens,
            rawTokensCount = rawTokens.size,
            sentWidth = sentWidth,
            sentHeight = sentHeight,
            rawElementTexts = rawElementTexts,
        )
    }

}
