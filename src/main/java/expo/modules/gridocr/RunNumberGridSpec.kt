package expo.modules.gridocr

/**
 * number grid 网格识别：执行传入的检测 lambda 并返回其结果。
 */
internal suspend fun runNumberGridSpec(
  detect: suspend () -> Any?
): Any? = detect()
