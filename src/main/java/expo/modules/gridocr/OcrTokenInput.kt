package expo.modules.gridocr

/**
 * 生 OCR トークン（テキストと矩形 x/y/w/h）。色情報は持たない。
 */
data class OcrTokenInput(
    val text: String,
    val x: Double,
    val y: Double,
    val w: Double,
    val h: Double,
)
