package expo.modules.gridocr

import kotlin.math.sqrt

/**
 * RGB 色とパレットの色を deltaE94 (CIE94) で突き合わせる。
 *
 * 関数群: rgbToLab（LabConverter）/ parseHex / deltaE94 / 最近傍探索。
 * 最近傍はパレット全体の線形探索で求める。
 */
object PaletteMatcher {
    /**
     * code/hex を持つ Map のリストから Lab 変換済みのエントリ一覧を作る。
     * code/hex が欠けている、または hex が解釈できないエントリは無視する。
     */
    fun buildEntries(raw: List<Map<String, Any>>): List<PaletteEntry> {
        val out = ArrayList<PaletteEntry>(raw.size)
        for (entry in raw) {
            val code = entry["code"] as? String ?: continue
            val hex = entry["hex"] as? String ?: continue
            // Entries are skipped silently, so the output may be shorter than raw. Duplicate codes
            // are all kept.
            val (r, g, b) = parseHex(hex) ?: continue
            val (l, a, bb) = LabConverter.rgbToLab(r, g, b)
            out.add(PaletteEntry(code, hex, l, a, bb))
        }
        return out
    }

    /**
     * CIE94 色差（deltaE94）。
     * 係数は kL=1, K1=0.045, K2=0.015。
     *
     * @param l1 サンプル L*
     * @param a1 サンプル a*
     * @param b1 サンプル b*
     * @param l2 参照 L*
     * @param a2 参照 a*
     * @param b2 参照 b*
     * @return 距離（小さいほど色が近い）
     */
    fun deltaE94(
        l1: Double,
        a1: Double,
        b1: Double,
        l2: Double,
        a2: Double,
        b2: Double,
    ): Double {
        val dL = l1 - l2
        val C1 = sqrt(a1 * a1 + b1 * b1)
        val C2 = sqrt(a2 * a2 + b2 * b2)
        val dC = C1 - C2
        val dAStar = a1 - a2
        val dBStar = b1 - b2
        val dHSq = dAStar * dAStar + dBStar * dBStar - dC * dC
        // Rounding can push dHSq slightly below zero; clamping avoids a NaN from sqrt.
        val dH = if (dHSq > 0) sqrt(dHSq) else 0.0

        val kL = 1.0
        val K1 = 0.045
        val K2 = 0.015

        val sL = dL / kL
        // Both weights use C1, the sample's chroma, so swapping sample and reference can change
        // the distance.
        val sC = dC / (1.0 + K1 * C1)
        val sH = dH / (1.0 + K2 * C1)

        return sqrt(sL * sL + sC * sC + sH * sH)
    }

    /**
     * 与えられた RGB 値に対し、パレットから最も近い色を返す。
     *
     * @param r 0-255 整数
     * @param g 0-255 整数
     * @param b 0-255 整数
     * @param palette buildEntries で事前変換済みのリスト
     * @return 最近傍の PaletteEntry と距離（palette が空なら null）
     */
    fun findNearest(
        r: Int,
        g: Int,
        b: Int,
        palette: List<PaletteEntry>,
    ): Pair<PaletteEntry, Double>? {
        if (palette.isEmpty()) return null
        val (l1, a1, b1) = LabConverter.rgbToLab(r, g, b)
        var bestEntry = palette[0]
        // With infinity as the start value, the first finite distance always replaces it. The
        // strict < lets the earliest entry win ties.
        var bestDistance = Double.POSITIVE_INFINITY
        for (entry in palette) {
            val d = deltaE94(l1, a1, b1, entry.L, entry.a, entry.b)
            if (d < bestDistance) {
                bestDistance = d
                bestEntry = entry
            }
        }
        return Pair(bestEntry, bestDistance)
    }

    /** "#RRGGBB" / "RRGGBB" の 6 桁 16 進文字列を RGB の Triple に変換する。 */
    fun parseHex(hex: String): Triple<Int, Int, Int>? {
        val stripped = if (hex.startsWith("#")) hex.substring(1) else hex
        // The length is checked after removing a single leading '#'.
        if (stripped.length != 6) return null
        val v = stripped.toLongOrNull(16) ?: return null
        // Example: "FF8000" gives r = 255, g = 128, b = 0.
        val r = ((v shr 16) and 0xFF).toInt()
        val g = ((v shr 8) and 0xFF).toInt()
        val b = (v and 0xFF).toInt()
        return Triple(r, g, b)
    }
}
