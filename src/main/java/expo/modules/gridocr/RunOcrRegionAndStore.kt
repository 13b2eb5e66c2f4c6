/*
 * Runs OCR on one region through module.ocrOneRegion, then stores the returned map at slot idx of
 * a results array shared with other region tasks.
 */
package expo.modules.gridocr

import android.graphics.Bitmap

/**
 * OCR 区域识别 helper：识别单个 region，并在 lock 内把结果写入 `regionResults[idx]`。
 */
internal suspend fun runOcrRegionAndStore(
  module: ExpoGridOcrModule,
  bitmap: Bitmap,
  idx: Int,
  rect: ExpoGridOcrModule.RectInput,
  imgW: Int,
  imgH: Int,
  insetRatio: Double,
  upscaleTo: Int,
  ocrMaxLongSide: Int,
  lock: Any,
  regionResults: Array<Map<String, Any?>?>,
) {
  val map = module.ocrOneRegion(
    bitmap,
    idx,
    rect,
    imgW,
    imgH,
    insetRatio,
    upscaleTo,
    ocrMaxLongSide,
  )
  // The write is serialized on the shared lock, so tasks writing the same array concurrently never
  // overlap.
  synchronized(lock) { regionResults[idx] = map }
}
