package expo.modules.cellclassifier

/**
 * With enabled = false, runFusion returns null whatever codes holds.
 */
data class OcrFusionConfig(
    val enabled: Boolean,
    /** OCR 候选来源/目标 code 列表(全大写后存储);null = 不过滤(沿用全量覆盖) */
    val codes: Set<String>?
)
