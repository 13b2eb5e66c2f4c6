package expo.modules.gridocr

import android.graphics.Bitmap

/**
 * number grid full detect helper：按 strict 与 tolerance 检测整张网格。
 */
internal suspend fun detectNumberGrid(
  working: Bitmap,
  params: ExpoGridOcrModule.NumberGridParams,
  tolerance: Double,
  pipeline: PinPinDouNumberGridPipeline,
): PinPinDouNumberGridResult = PinPinDouNumberGrid.detect(working, params.strict, tolerance, pipeline)
