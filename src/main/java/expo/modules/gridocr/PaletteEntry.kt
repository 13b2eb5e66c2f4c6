package expo.modules.gridocr

/**
 * カラー（code, hex）を L/a/b に事前変換したエントリ。
 * 照合のたびに Lab 変換するのを避ける。
 */
data class PaletteEntry(
    val code: String,
    val hex: String,
    val L: Double,
    val a: Double,
    val b: Double,
)
