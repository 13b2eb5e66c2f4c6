package expo.modules.gridocr

/**
 * number grid 轴识别：执行传入的识别 lambda 并返回其结果。
 */
internal suspend fun runNumberAxisOutput(
  recognize: suspend () -> Any?
): Any? = recognize()
