package expo.modules.gridocr

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF

/**
 * 4 頂点と出力サイズを指定して射影変換を行う。
 *
 * Matrix.setPolyToPoly で 4 点対応の 3x3 射影行列を求め、
 * Canvas とアンチエイリアス・フィルタ付き Paint で描画する。
 *
 * 頂点順序: topLeft, topRight, bottomRight, bottomLeft。
 *
 * @param bitmap ソース画像
 * @param topLeft 出力の左上に対応するソース座標
 * @param topRight 出力の右上
 * @param bottomRight 出力の右下
 * @param bottomLeft 出力の左下
 * @param outputWidth 出力の幅
 * @param outputHeight 出力の高さ
 * @return 変換後のビットマップ。出力サイズが 0 以下、または行列が求まらない場合は null。
 */
object PerspectiveWarp {
    fun run(
        bitmap: Bitmap,
        topLeft: PointF,
        topRight: PointF,
        bottomRight: PointF,
        bottomLeft: PointF,
        outputWidth: Int,
        outputHeight: Int,
    ): Bitmap? {
        if (outputWidth <= 0 || outputHeight <= 0) return null

        // ソース/宛先の対応点
        val src = floatArrayOf(
            topLeft.x, topLeft.y,
            topRight.x, topRight.y,
            bottomRight.x, bottomRight.y,
            bottomLeft.x, bottomLeft.y,
        )
        // The destination corners are in output pixels, so (w, h) is the outer edge of the last
        // pixel.
        val w = outputWidth.toFloat()
        val h = outputHeight.toFloat()
        // 出力矩形の4隅へのマッピング
        val dst = floatArrayOf(
            0f, 0f,
            w, 0f,
            w, h,
            0f, h,
        )

        val matrix = Matrix()
        // With 4 points, this builds a perspective matrix sending each src corner to the dst
        // corner at the same index. It returns false when no matrix can be computed.
        val solved = matrix.setPolyToPoly(src, 0, dst, 0, 4)
        if (!solved) return null

        val out = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        // FILTER_BITMAP_FLAG samples bilinearly, so stretched regions come out smooth rather than
        // blocky.
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        canvas.drawBitmap(bitmap, matrix, paint)
        return out
    }
}
