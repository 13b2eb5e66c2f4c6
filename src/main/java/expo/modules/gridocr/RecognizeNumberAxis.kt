package expo.modules.gridocr

import android.graphics.Bitmap
import android.graphics.RectF

/**
 * number grid 单轴识别 helper：在 roi 内识别 x 轴（`params.axis == "x"`）或 y 轴。
 */
internal suspend fun recognizeNumberAxis(
  working: Bitmap,
  roi: RectF,
  params: ExpoGridOcrModule.NumberAxisParams,
  pipeline: PinPinDouNumberGridPipeline,
): Pair<List<PinPinDouNumberPosition>, List<Long>> = PinPinDouNumberGrid.recognizeAxis(working, roi, params.axis == "x", pipeline)
