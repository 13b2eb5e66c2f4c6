package expo.modules.cellclassifier

import android.util.Log
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.io.FileOutputStream
import kotlin.concurrent.thread

/**
 * Expo module that exposes model activation, bundled-model extraction and ONNX inference to JS,
 * with progress sent through the onInferenceProgress event.
 */
class CellClassifierModule : Module() {

  override fun definition() = ModuleDefinition {
    Name("CellClassifier")

    // 推論進捗を JS 側へ通知するイベント。
    Events("onInferenceProgress")

    Function("isAvailable") {
      true
    }

    Function("isLowEndDevice") {
      CellClassifierJni.isLowEndDevice()
    }

    Function("supportsKnownCodesMask") {
      true
    }

    Function("supportsOcrFusion") {
      true
    }

    Function("supportsInferenceConfig") {
      true
    }

    // This id must match the only id accepted by extractBundledExtraModel.
    Function("getBundledExtraModelId") {
      "BeadAtlas-V10"
    }

    Function("supportsActivatedModel") {
      true
    }

    Function("supportsEncryptedModelDownload") {
      true
    }

    AsyncFunction("prepareActivation") { promise: Promise ->
      try {
        val ctx = appContext.reactContext
          ?: throw Exception("React context not available")
        promise.resolve(ModelActivation.clientPublicKeyDer(ctx))
      } catch (e: Exception) {
        promise.reject("PREPARE_ACTIVATION_FAILED", e.message ?: "prepareActivation failed", e)
      }
    }

    // chunkSize arrives as Double because JS numbers cross the bridge as doubles.
    AsyncFunction("completeActivation") { wrapKeyB64: String, wrappedModelB64: String, sha256Hex: String, inputNodeName: String, outputNodeName: String, chunkSize: Double, promise: Promise ->
      try {
        val ctx = appContext.reactContext
          ?: throw Exception("React context not available")
        promise.resolve(
          ModelActivation.completeActivation(
            ctx,
            wrapKeyB64,
            wrappedModelB64,
            sha256Hex,
            inputNodeName,
            outputNodeName,
            chunkSize,
          )
        )
      } catch (e: Exception) {
        promise.reject("COMPLETE_ACTIVATION_FAILED", e.message ?: "completeActivation failed", e)
      }
    }

    AsyncFunction("runInference") {
      inputNodeName: String,
      outputNodeName: String,
      imageBase64: String,
      activeModelName: String,
      kernelVersionJs: String?,
      selectedModelPath: String?,
      selectedExtraModelPath: String?,
      promise: Promise,
    ->
      // 推論は専用スレッドで実行し、JS スレッドをブロックしない。
      thread(name = "CellClassifier-Inference") {
        // The context is read inside the worker thread, so it can already be gone when the thread
        // runs. Inference then rejects with CONTEXT_LOST, while the extract functions resolve
        // null.
        val ctx = appContext.reactContext
        if (ctx == null) {
          promise.reject("CONTEXT_LOST", "React context is unavailable", null)
        } else {
          // This is called from the inference thread, and each fraction is sent to JS as an event.
          val progressFn: (Double) -> Unit = { fraction ->
            sendEvent("onInferenceProgress", mapOf("fraction" to fraction))
          }
          promise.resolve(
            CellClassifierJni.runInferenceWithOrt(
              activeModelName,
              selectedModelPath,
              selectedExtraModelPath,
              inputNodeName,
              outputNodeName,
              imageBase64,
              kernelVersionJs,
              progressFn,
            )
          )
        }
      }
    }

    AsyncFunction("getBundledModelPath") { promise: Promise ->
      // 同梱モデルの展開はディスク I/O を伴うため専用スレッドで行う。
      thread(name = "CellClassifier-BundledExtract") {
        val ctx = appContext.reactContext
        if (ctx == null) {
          promise.resolve(null)
        } else {
          promise.resolve(extractBundledModel(ctx))
        }
      }
    }

    AsyncFunction("getBundledExtraModelPath") { modelId: String, promise: Promise ->
      thread(name = "CellClassifier-ExtraExtract") {
        val ctx = appContext.reactContext
        if (ctx == null) {
          promise.resolve(null)
        } else {
          promise.resolve(extractBundledExtraModel(ctx, modelId))
        }
      }
    }

    Function("supportsGridCrop") { true }

    Function("supportsGridCropModelPath") { true }

    AsyncFunction("runGridCropInferenceWithModel") {
      pixels: DoubleArray,
      width: Int,
      height: Int,
      modelPath: String,
      promise: Promise,
    ->
      thread(name = "GridCrop-DynamicInference") {
        val ctx = appContext.reactContext
        if (ctx == null) {
          promise.reject("CONTEXT_LOST", "React context is unavailable", null)
        } else {
          val progressFn: (Double) -> Unit = { fraction ->
            sendEvent("onInferenceProgress", mapOf("fraction" to fraction))
          }
          promise.resolve(
            CellClassifierJni.runGridCropInferenceWithModel(
              pixels,
              width,
              height,
              modelPath,
              progressFn,
            )
          )
        }
      }
    }

    AsyncFunction("runGridCropInference") {
      pixels: DoubleArray,
      width: Int,
      height: Int,
      promise: Promise,
    ->
      thread(name = "GridCrop-Inference") {
        val ctx = appContext.reactContext
        if (ctx == null) {
          promise.reject("CONTEXT_LOST", "React context is unavailable", null)
        } else {
          val progressFn: (Double) -> Unit = { fraction ->
            sendEvent("onInferenceProgress", mapOf("fraction" to fraction))
          }
          promise.resolve(
            CellClassifierJni.runGridCropInferenceWithOrt(
              pixels,
              width,
              height,
              progressFn,
            )
          )
        }
      }
    }
  }

  // 同梱の暗号化モデルを cacheDir に展開し、その絶対パスを返す。
  private fun extractBundledModel(ctx: android.content.Context): String? {
    // R.raw リソースから直接バイナリを読み取る。
    val resId = ctx.resources.getIdentifier(BUNDLED_MODEL_RES_NAME, "raw", ctx.packageName)
    // getIdentifier returns 0 when the raw resource is absent, and the caller then gets null.
    if (resId == 0) {
      Log.w(TAG, "getBundledModelPath: R.raw.$BUNDLED_MODEL_RES_NAME not found in APK")
      return null
    }
    val cacheDir = ctx.cacheDir ?: run {
      Log.w(TAG, "getBundledModelPath: cacheDir null")
      return null
    }
    val dst = File(cacheDir, BUNDLED_MODEL_CACHE_NAME)
    return try {
      // The whole resource is read into memory so its size can be compared with the cached copy.
      // Only the length is compared, not the content.
      val decodedBytes = ctx.resources.openRawResource(resId).use { it.readBytes() }
      // キャッシュにヒットし、サイズが一致すれば再展開をスキップ（高速パス）
      if (!dst.exists() || dst.length().toInt() != decodedBytes.size) {
        if (dst.exists()) dst.delete()
        FileOutputStream(dst).use { it.write(decodedBytes) }
      }
      dst.absolutePath
    } catch (t: Throwable) {
      Log.w(TAG, "getBundledModelPath: extract failed", t)
      // Partial output is removed so a failed write leaves no truncated file, and any error from
      // the delete is ignored.
      try { dst.delete() } catch (_: Throwable) {}
      null
    }
  }

  // 追加モデルの展開。現時点では BeadAtlas-V10 のみサポート。
  private fun extractBundledExtraModel(ctx: android.content.Context, modelId: String): String? {
    if (modelId != "BeadAtlas-V10") {
      Log.w(TAG, "getBundledExtraModelPath: unknown modelId $modelId")
      return null
    }
    val resId = ctx.resources.getIdentifier(BEADATLAS_V10_RES_NAME, "raw", ctx.packageName)
    if (resId == 0) {
      Log.w(TAG, "getBundledExtraModelPath: R.raw.$BEADATLAS_V10_RES_NAME not found in APK")
      return null
    }
    val cacheDir = ctx.cacheDir ?: return null
    val dst = File(cacheDir, BEADATLAS_V10_CACHE_NAME)
    // 既存ファイルがあり、サイズが期待値と一致すれば再展開をスキップ（高速パス）。
    if (dst.exists() && dst.length() == EXPECTED_BEADATLAS_V10_BYTES) {
      return dst.absolutePath
    }
    // A stale file of the wrong size is removed before the copy so the stream starts from an empty
    // file.
    if (dst.exists()) dst.delete()
    return try {
      ctx.resources.openRawResource(resId).use { input ->
        FileOutputStream(dst).use { out -> input.copyTo(out) }
      }
      // The written file is checked against the fixed expected size, but a mismatch is only logged
      // and the path is still returned.
      val length = dst.length()
      if (length != EXPECTED_BEADATLAS_V10_BYTES) {
        Log.w(TAG, "getBundledExtraModelPath: written $length != expected $EXPECTED_BEADATLAS_V10_BYTES")
      }
      dst.absolutePath
    } catch (t: Throwable) {
      Log.w(TAG, "getBundledExtraModelPath: extract failed", t)
      // Partial output is removed so the failure leaves no truncated file, and any error from the
      // delete is ignored so the caller still gets null.
      try { dst.delete() } catch (_: Throwable) {}
      null
    }
  }

  companion object {
    private const val TAG = "CellClassifier"
    private const val BUNDLED_MODEL_RES_NAME = "beadatlas_v10l_model"
    private const val BUNDLED_MODEL_CACHE_NAME = "beadatlas_v10l_bundled.enc"
    private const val BEADATLAS_V10_RES_NAME = "beadatlas_v10_model"
    private const val BEADATLAS_V10_CACHE_NAME = "beadatlas_v10_bundled.enc.onnx"
    /**
     * Byte length of the extra model, used both for the cache hit check and for the check after
     * writing.
     */
    private const val EXPECTED_BEADATLAS_V10_BYTES = 5_399_551L
  }
}
