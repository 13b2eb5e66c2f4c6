/*
 * Exposes an on-device cell classifier to JavaScript through the Expo modules API, with
 * synchronous capability flags and promise-based entry points. Activation calls go straight to
 * ModelActivation on the calling thread using the React context. Inference, grid-crop and
 * model-extraction calls each start a new named thread and hand their arguments and the promise to
 * a task object, which settles the promise. Two bundled models are copied from raw APK resources
 * into the cache directory on demand, and an existing copy of matching size is reused, so repeated
 * calls return the same absolute path.
 */
package expo.modules.cellclassifier

import android.util.Log
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.io.FileOutputStream
import kotlin.concurrent.thread

class CellClassifierModule : Module() {

  override fun definition() = ModuleDefinition {
    Name("CellClassifier")

    // 推論進捗を JS 側へ通知するイベント。
    Events("onInferenceProgress")

    // These flags return constants that never depend on the device, unlike isLowEndDevice.
    Function("isAvailable") {
      true
    }

    Function("isLowEndDevice") {
      // A new check object is built on every call and invoked with an empty argument array, and
      // its result goes to JS unchanged.
      LowMemoryOrOldSdkCheck2()(emptyArray())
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

    // Must stay equal to the only id that extractBundledExtraModel accepts, because every other id
    // yields null there.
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
        // A missing React context is thrown inside the try, so the promise is rejected with
        // PREPARE_ACTIVATION_FAILED rather than left unsettled.
        val ctx = appContext.reactContext
          ?: throw Exception("React context not available")
        promise.resolve(ModelActivation.clientPublicKeyDer(ctx))
      } catch (e: Exception) {
        promise.reject("PREPARE_ACTIVATION_FAILED", e.message ?: "prepareActivation failed", e)
      }
    }

    // expiresAtMs arrives as Double because JS numbers cross the bridge as doubles.
    AsyncFunction("completeActivation") { modelId: String, version: String, serverPublicKeyDer: String, wrappedB64: String, ivB64: String, expiresAtMs: Double, promise: Promise ->
      try {
        val ctx = appContext.reactContext
          ?: throw Exception("React context not available")
        // Whatever ModelActivation returns is resolved as-is, and any Exception it throws becomes
        // a COMPLETE_ACTIVATION_FAILED rejection carrying its message, or the fixed fallback text
        // when the message is null.
        promise.resolve(
          ModelActivation.completeActivation(
            ctx,
            modelId,
            version,
            serverPublicKeyDer,
            wrappedB64,
            ivB64,
            expiresAtMs,
          )
        )
      } catch (e: Exception) {
        promise.reject("COMPLETE_ACTIVATION_FAILED", e.message ?: "completeActivation failed", e)
      }
    }

    AsyncFunction("runInference") {
      imageUri: String,
      geometryJson: String,
      modelPath: String?,
      labelsJson: String,
      knownCodesJson: String?,
      ocrFusionConfigJson: String?,
      inferenceConfigJson: String?,
      promise: Promise,
    ->
      // 推論は専用スレッドで実行し、JS スレッドをブロックしない。
      thread(name = "CellClassifier-Inference") {
        // The task gets the module, every argument and the promise, and is invoked at once. Each
        // call creates its own thread, and nothing here limits how many run at the same time.
        RunInference(
          this@CellClassifierModule, imageUri, geometryJson, modelPath, labelsJson, knownCodesJson,
          ocrFusionConfigJson, inferenceConfigJson, promise,
        )()
      }
    }

    AsyncFunction("getBundledModelPath") { promise: Promise ->
      // 同梱モデルの展開はディスク I/O を伴うため専用スレッドで行う。
      thread(name = "CellClassifier-BundledExtract") { BundledModelPathTask(this@CellClassifierModule, promise)() }
    }

    AsyncFunction("getBundledExtraModelPath") { modelId: String, promise: Promise ->
      thread(name = "CellClassifier-ExtraExtract") {
        BundledExtraModelPathTask(this@CellClassifierModule, promise, modelId)()
      }
    }

    Function("supportsGridCrop") { true }

    Function("supportsGridCropModelPath") { true }

    // The tensor is a DoubleArray because JS numbers cross as doubles, and cols and rows are
    // passed through here without any check.
    AsyncFunction("runGridCropInferenceWithModel") {
      tensor: DoubleArray,
      cols: Int,
      rows: Int,
      modelPath: String,
      promise: Promise,
    ->
      thread(name = "GridCrop-DynamicInference") {
        DynamicGridCropTask(this@CellClassifierModule, tensor, cols, rows, modelPath, promise)()
      }
    }

    AsyncFunction("runGridCropInference") {
      tensor: DoubleArray,
      cols: Int,
      rows: Int,
      promise: Promise,
    ->
      thread(name = "GridCrop-Inference") { GridCropTask(this@CellClassifierModule, tensor, cols, rows, promise)() }
    }
  }

  // 同梱の暗号化モデルを cacheDir に展開し、その絶対パスを返す。
  internal fun extractBundledModel(ctx: android.content.Context): String? {
    // R.raw リソースから直接バイナリを読み取る。
    val resId = ctx.resources.getIdentifier(BUNDLED_MODEL_RES_NAME, "raw", ctx.packageName)
    // getIdentifier returns 0 when no raw resource has that name.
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
      // The whole resource is read into memory on every call, even on a cache hit, because its
      // byte count is what the cached file's length is compared against.
      val resourceBytes = ctx.resources.openRawResource(resId).use { it.readBytes() }
      // キャッシュにヒットし、サイズが一致すれば再展開をスキップ（高速パス）
      if (!dst.exists() || dst.length().toInt() != resourceBytes.size) {
        if (dst.exists()) dst.delete()
        FileOutputStream(dst).use { it.write(resourceBytes) }
      }
      dst.absolutePath
    } catch (t: Throwable) {
      // Any Throwable, including I/O errors, removes the possibly partial file so the next call
      // extracts again, and that delete is itself guarded.
      Log.w(TAG, "getBundledModelPath: extract failed", t)
      try { dst.delete() } catch (_: Throwable) {}
      null
    }
  }

  // 追加モデルの展開。現時点では BeadAtlas-V10 のみサポート。
  internal fun extractBundledExtraModel(ctx: android.content.Context, modelId: String): String? {
    // Only this exact string is accepted, so case variants or other ids return null.
    if (modelId != "BeadAtlas-V10") {
      Log.w(TAG, "getBundledExtraModelPath: unknown modelId $modelId")
      return null
    }
    val resId = ctx.resources.getIdentifier(BEADATLAS_V10_RES_NAME, "raw", ctx.packageName)
    if (resId == 0) {
      Log.w(TAG, "getBundledExtraModelPath: R.raw.$BEADATLAS_V10_RES_NAME not found in APK")
      return null
    }
    // Unlike extractBundledModel, a null cacheDir returns null here without logging.
    val cacheDir = ctx.cacheDir ?: return null
    val dst = File(cacheDir, BEADATLAS_V10_CACHE_NAME)
    // 既存ファイルがあり、サイズが期待値と一致すれば再展開をスキップ（高速パス）。
    if (dst.exists() && dst.length() == EXPECTED_BEADATLAS_V10_BYTES) {
      // For example, a cached file of 5,399,551 bytes is returned without opening the resource,
      // while a 1,000-byte leftover is deleted and rewritten.
      return dst.absolutePath
    }
    if (dst.exists()) dst.delete()
    return try {
      // copyTo streams in chunks, so unlike extractBundledModel the model is never held whole in
      // memory.
      ctx.resources.openRawResource(resId).use { input ->
        FileOutputStream(dst).use { out -> input.copyTo(out) }
      }
      val length = dst.length()
      if (length != EXPECTED_BEADATLAS_V10_BYTES) {
        Log.w(TAG, "getBundledExtraModelPath: written $length != expected $EXPECTED_BEADATLAS_V10_BYTES")
      }
      dst.absolutePath
    } catch (t: Throwable) {
      Log.w(TAG, "getBundledExtraModelPath: extract failed", t)
      try { dst.delete() } catch (_: Throwable) {}
      null
    }
  }

  /**
   * The cache names are distinct filenames inside cacheDir, so the two extracted models never
   * overwrite each other.
   */
  companion object {
    private const val TAG = "CellClassifier"
    private const val BUNDLED_MODEL_RES_NAME = "beadatlas_v10l_model"
    private const val BUNDLED_MODEL_CACHE_NAME = "beadatlas_v10l_bundled.enc"
    private const val BEADATLAS_V10_RES_NAME = "beadatlas_v10_model"
    private const val BEADATLAS_V10_CACHE_NAME = "beadatlas_v10_bundled.enc.onnx"
    /**
     * This is a Long because it is compared with File.length(), while extractBundledModel compares
     * against the resource's actual size instead.
     */
    private const val EXPECTED_BEADATLAS_V10_BYTES = 5_399_551L
  }
}
