package expo.modules.gridocr

import kotlin.math.pow

/**
 * RGB (0-255) -> CIE L*a*b* 値に変換する純関数群。
 *
 * 計算経路:
 *   1) sRGB ガンマ補正を入れた線形 RGB
 *   2) sRGB マトリクスで XYZ に変換（D65 基準点、Y=1）
 *   3) D65 白色点 (X=0.95047, Y=1.0, Z=1.08883) で正規化
 *   4) f(t) 関数で L*a*b* に
 */
object LabConverter {
    /**
     * Values at or below 0.04045 fall on the linear segment of the sRGB curve, and larger values
     * on the power segment; both give about 0.00313 at the joint.
     */
    private fun sRGBToLinear(c: Double): Double {
        // sRGB ガンマ補正を逆算して線形 RGB に戻す
        return if (c > 0.04045) ((c + 0.055) / 1.055).pow(2.4) else (c / 12.92)
    }

    private fun xyzToLabF(t: Double): Double {
        return if (t > 0.008856) {
            t.pow(1.0 / 3.0)
        } else {
            // The linear segment keeps f finite in slope near zero. 4/29 equals 16/116, so black
            // gives L = 116 * 4/29 - 16 = 0.
            t * 7.787 + 4.0 / 29.0
        }
    }

    /**
     * @param r 0..255
     * @param g 0..255
     * @param b 0..255
     * @return Triple(L, a, b)
     */
    fun rgbToLab(r: Int, g: Int, b: Int): Triple<Double, Double, Double> {
        // 入力 0..255 を 0..1 に正規化してからガンマ補正を解除
        val rl = sRGBToLinear(r / 255.0)
        val gl = sRGBToLinear(g / 255.0)
        val bl = sRGBToLinear(b / 255.0)

        // IEC 61966-2-1: sRGB → XYZ 行列 (D65)
        val x = 0.4124564 * rl + 0.3575761 * gl + 0.1804375 * bl
        val y = 0.2126729 * rl + 0.7151522 * gl + 0.0721750 * bl
        val z = 0.0193339 * rl + 0.1191920 * gl + 0.9503041 * bl

        // D65 白色点（Y=1 基準）
        val xn = 0.95047
        val yn = 1.0
        // For white (255, 255, 255), x is about 0.95047 and z about 1.08883, so fx = fy = fz ≈ 1,
        // giving L ≈ 100 and a ≈ b ≈ 0.
        val zn = 1.08883

        val fx = xyzToLabF(x / xn)
        val fy = xyzToLabF(y / yn)
        val fz = xyzToLabF(z / zn)

        val l = 116.0 * fy - 16.0
        val a = 500.0 * (fx - fy)
        val labB = 200.0 * (fy - fz)
        return Triple(l, a, labB)
    }
}
