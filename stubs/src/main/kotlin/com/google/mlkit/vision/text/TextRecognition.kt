// Stand-in for Google ML Kit text recognition. ML Kit's recogniser is native Android code, so the
// OCR work is handed to Debian's tesseract: the bitmap goes out as a PNG, and tesseract's TSV comes
// back as words with boxes and confidences, grouped by tesseract's own block and line numbers.
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.mlkit.vision.common.InputImage
import java.io.Closeable
import java.io.File
import java.util.concurrent.Executors

interface TextRecognizerOptionsInterface

class TextRecognizer internal constructor() : Closeable {
  fun process(image: InputImage): Task<Text> {
    val source = TaskCompletionSource<Text>()
    val colour = png(image.bitmap, null)
    val grey = png(image.bitmap, ColorMatrixColorFilter(ColorMatrix().apply { setSaturation(0f) }))
    executor.execute {
      try {
        // Sparse-text mode finds scattered words. tesseract misses some text in colour that it
        // finds in grey and the other way round, and a lone short word often only in block mode,
        // so those are tried in turn while nothing is found.
        val attempts = sequenceOf(colour to "11", grey to "11", grey to "6")
        source.setResult(attempts.map { (file, mode) -> recognize(file, mode) }.firstOrNull { it.textBlocks.isNotEmpty() } ?: Text(emptyList()))
      } catch (e: Exception) {
        source.setException(e)
      } finally {
        colour.delete()
        grey.delete()
      }
    }
    return source.task
  }

  private fun png(bitmap: Bitmap, filter: ColorMatrixColorFilter?): File {
    val copy = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
    Canvas(copy).apply {
      drawColor(Color.WHITE)
      drawBitmap(bitmap, 0f, 0f, Paint().apply { colorFilter = filter })
    }
    val file = File.createTempFile("ocr-", ".png")
    file.outputStream().use { copy.compress(Bitmap.CompressFormat.PNG, 100, it) }
    copy.recycle()
    return file
  }

  private fun recognize(png: File, pageSegmentation: String): Text {
    val process = ProcessBuilder("tesseract", png.path, "stdout", "--psm", pageSegmentation, "tsv")
      .redirectError(ProcessBuilder.Redirect.DISCARD)
      .start()
    val tsv = process.inputStream.bufferedReader().readLines()
    if (process.waitFor() != 0) throw IllegalStateException("tesseract failed with ${process.exitValue()}")
    // Columns: level page block par line word left top width height conf text; words are level 5.
    val blocks = linkedMapOf<Int, LinkedHashMap<String, MutableList<Text.Element>>>()
    for (row in tsv.drop(1)) {
      val c = row.split('\t')
      if (c.size < 12 || c[0] != "5" || c[11].isBlank()) continue
      val (left, top, width, height) = c.subList(6, 10).map { it.toInt() }
      val box = Rect(left, top, left + width, top + height)
      val element = Text.Element(c[11].trim(), box, c[10].toFloat().coerceAtLeast(0f) / 100f)
      blocks.getOrPut(c[2].toInt()) { linkedMapOf() }.getOrPut("${c[3]}.${c[4]}") { mutableListOf() } += element
    }
    return Text(blocks.values.map { lines -> Text.TextBlock(lines.values.map { Text.Line(it) }) })
  }

  override fun close() {}

  private companion object {
    val executor = Executors.newFixedThreadPool(2) { Thread(it, "ocr").apply { isDaemon = true } }
  }
}

object TextRecognition {
  @JvmStatic
  fun getClient(options: TextRecognizerOptionsInterface) = TextRecognizer()
}
