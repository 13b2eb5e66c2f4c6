/*
 * Launches one async task per rect in params.rects on the given dispatcher, each storing its map
 * at its list index, then suspends until all tasks finish. Output order therefore matches input
 * order, and the returned list holds only Unit.
 */
package expo.modules.gridocr

import android.graphics.Bitmap
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * OCR 区域识别 helper：在 dispatcher 上按 region 并发 OCR，结果按序号写入
 * `regionResults`，并等待全部完成。
 */
internal suspend fun CoroutineScope.runOcrRegions(
  params: ExpoGridOcrModule.OcrRegionsParams,
  dispatcher: CoroutineDispatcher,
  module: ExpoGridOcrModule,
  bitmap: Bitmap,
  imgW: Int,
  imgH: Int,
  insetRatio: Double,
  upscaleTo: Int,
  ocrMaxLongSide: Int,
  lock: Any,
  regionResults: Array<Map<String, Any?>?>,
): List<Unit> = params.rects
  .mapIndexed { idx, rect ->
    async(dispatcher) {
      // regionResults needs at least params.rects.size slots, since idx runs from 0 to size minus
      // one; any failure is rethrown by awaitAll.
      runOcrRegionAndStore(
        module, bitmap, idx, rect, imgW, imgH, insetRatio, upscaleTo, ocrMaxLongSide, lock,
        regionResults,
      )
    }
  }
  .awaitAll()
