/*
 * Allocates one square ARGB_8888 bitmap and matching drawing and pixel buffers once, so repeated
 * crops can reuse them instead of reallocating.
 */
package expo.modules.cellclassifier

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect

internal class ReusableCropBuffers(val size: Int) {
    val reusableBitmap: Bitmap

    /**
     * This init block must stay above the canvas initializer, which reads reusableBitmap in
     * declaration order.
     */
    init {
        reusableBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    }

    val canvas: Canvas =
        android.graphics.Canvas(reusableBitmap)

    val paint: Paint =
        android.graphics.Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    val pixels: IntArray =
        IntArray(size * size)

    /**
     * Three float planes of size*size each; size 4 gives 48 floats.
     */
    val chw: FloatArray =
        kotlin.FloatArray(3 * size * size)

    val dstRect: Rect =
        android.graphics.Rect(0, 0, size, size)

    fun recycle() { reusableBitmap.recycle() }
}
