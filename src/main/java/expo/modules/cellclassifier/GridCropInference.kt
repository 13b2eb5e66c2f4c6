/*
 * Wraps a single ONNX Runtime session that is shared across calls and keyed by the resolved model
 * path, or by "bundled" when no path is given. When a call names a different model, ensureSession
 * builds a new session and then closes the one it replaces. run checks the input size, gets the
 * session, wraps the flat array in a tensor and copies the leading entries of each output head.
 */
package expo.modules.cellclassifier

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.nio.FloatBuffer

/** Runs `grid_crop_2d.onnx`.
 *
 * Input: [1,11,192,192] float32 → 4 output heads, read in order as
 * colStart/colEnd/rowStart/rowEnd. Only the first cols/rows values of each head are returned.
 * The model is either loaded from a given file path or copied from the bundled raw resource
 * into the cache dir. */
object GridCropInference {
  private const val RES_NAME = "grid_crop_2d_model"
  private const val CACHE_NAME = "grid_crop_2d.onnx"
  private const val MAX_CELLS = 192
  private const val CHANNELS = 11
  /**
   * 11 × 192 × 192 = 405,504 floats, which is the only input length run accepts.
   */
  private const val INPUT_LEN = CHANNELS * MAX_CELLS * MAX_CELLS

  @Volatile private var session: OrtSession? = null
  /**
   * Records which model the current session was built from, so a later call can tell whether the
   * session can be reused.
   */
  @Volatile private var sessionKey: String? = null

  private fun ensureSession(context: Context, modelPath: String?): OrtSession {
    val path = modelPath?.removePrefix("file://")?.takeIf { it.isNotBlank() }
    val key = path ?: "bundled"
    // Lock-free fast path; the same check is repeated under the lock because another thread may
    // have swapped the session in between.
    if (sessionKey == key) session?.let { return it }
    return synchronized(this) {
      if (sessionKey == key) session?.let { return it }
      val env = OrtEnvironment.getEnvironment()
      val options = OrtSession.SessionOptions()
      val newSession = if (path != null) {
        val f = File(path)
        require(f.exists() && f.length() > 1000) { "grid-crop dynamic model missing or invalid: $path" }
        env.createSession(f.absolutePath, options)
      } else {
        val dest = File(context.cacheDir, CACHE_NAME)
        // The cached copy is rewritten from the raw resource only when it is missing or shorter
        // than 1000 bytes.
        if (!dest.exists() || dest.length() < 1000) {
          val resId = context.resources.getIdentifier(RES_NAME, "raw", context.packageName)
          context.resources.openRawResource(resId).use { input ->
            FileOutputStream(dest).use { output -> input.copyTo(output) }
          }
        }
        env.createSession(dest.absolutePath, options)
      }
      // The old session is closed only after the new one is created, so a failed load leaves the
      // previous session and key in place.
      session?.close()
      session = newSession
      sessionKey = key
      newSession
    }
  }

  @Suppress("UNCHECKED_CAST")
  private fun logits(out: OrtSession.Result, index: Int, take: Int): FloatArray {
    val v = out.get(index).value as Array<FloatArray>
    // A head shorter than take is returned whole; for example, take 10 on a 192-entry head keeps
    // the first 10 entries.
    return v[0].copyOf(minOf(take, v[0].size))
  }

  /** [tensor] = flat float32 input of shape [1,11,192,192]. Returns the four 1-D logit
   * arrays, cut to cols/rows entries. */
  @Synchronized
  fun run(
    context: Context,
    tensor: FloatArray,
    cols: Int,
    rows: Int,
    modelPath: String? = null,
  ): Map<String, FloatArray> {
    require(tensor.size == INPUT_LEN) { "tensor size mismatch: ${tensor.size} != $INPUT_LEN" }
    val sess = ensureSession(context, modelPath)
    val env = OrtEnvironment.getEnvironment()
    val shape = longArrayOf(1, CHANNELS.toLong(), MAX_CELLS.toLong(), MAX_CELLS.toLong())
    // Both the tensor and the result are closed on return, so the returned logits rely on the
    // copies made in logits.
    OnnxTensor.createTensor(env, FloatBuffer.wrap(tensor), shape).use { input ->
      sess.run(mapOf("input" to input)).use { out ->
        return mapOf(
          "colStart" to logits(out, 0, cols),
          "colEnd" to logits(out, 1, cols),
          "rowStart" to logits(out, 2, rows),
          "rowEnd" to logits(out, 3, rows),
        )
      }
    }
  }
}
