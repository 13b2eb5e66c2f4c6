package expo.modules.gridocr

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import java.io.File
import java.io.InputStream

/**
 * Decodes the image a JS call names (file://, content:// or a bare path) into a software
 * ARGB_8888 bitmap. Every failure becomes a [LoadError].
 */
internal object ImageLoader {
  class LoadError(message: String, cause: Throwable? = null) : Exception(message, cause)

  /** Plain decode, in the orientation the pixels are stored in (apiVersion 1). */
  fun load(ctx: Context, uri: String): Bitmap = open(ctx, uri).use { input ->
    try {
      BitmapFactory.decodeStream(input, null, BitmapFactory.Options().apply {
        inPreferredConfig = Bitmap.Config.ARGB_8888
      })
    } catch (e: Throwable) {
      throw LoadError("decode failed: ${e.message}", e)
    } ?: throw LoadError("not a decodable image: $uri")
  }.let { if (it.config == Bitmap.Config.ARGB_8888) it else it.copy(Bitmap.Config.ARGB_8888, false) }

  /** Decodes and applies the EXIF orientation, so coordinates match the upright image JS shows. */
  fun loadOrientedForGrid(ctx: Context, uri: String): Bitmap {
    val bitmap = load(ctx, uri)
    val orientation = try {
      open(ctx, uri).use { ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) }
    } catch (_: Exception) {
      ExifInterface.ORIENTATION_NORMAL
    }
    val m = Matrix()
    when (orientation) {
      ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> m.setScale(-1f, 1f)
      ExifInterface.ORIENTATION_ROTATE_180 -> m.setRotate(180f)
      ExifInterface.ORIENTATION_FLIP_VERTICAL -> m.setScale(1f, -1f)
      ExifInterface.ORIENTATION_TRANSPOSE -> { m.setRotate(90f); m.postScale(-1f, 1f) }
      ExifInterface.ORIENTATION_ROTATE_90 -> m.setRotate(90f)
      ExifInterface.ORIENTATION_TRANSVERSE -> { m.setRotate(-90f); m.postScale(-1f, 1f) }
      ExifInterface.ORIENTATION_ROTATE_270 -> m.setRotate(-90f)
      else -> return bitmap
    }
    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, m, true)
  }

  private fun open(ctx: Context, uri: String): InputStream = try {
    val parsed = Uri.parse(uri)
    when {
      uri.startsWith("/") -> File(uri).inputStream()
      parsed.scheme == "file" -> File(parsed.path ?: "").inputStream()
      else ->
        ctx.contentResolver.openInputStream(parsed) ?: throw LoadError("cannot open $uri")
    }
  } catch (e: LoadError) {
    throw e
  } catch (e: Throwable) {
    throw LoadError("cannot open $uri: ${e.message}", e)
  }
}
