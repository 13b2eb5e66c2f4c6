// Stand-in for Google ML Kit text recognition. ML Kit's recogniser is native Android code, so the
// OCR work is handed to Debian's tesseract: the bitmap goes out as a PNG, and tesseract's TSV comes
// back as words with boxes and confidences, grouped by tesseract's own block and line numbers.
package com.google.mlkit.vision.text

import android.graphics.Bitmap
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
    val png = File.createTempFile("ocr-", ".png")
    png.outputStream().use { image.bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    executor.execute {
      try {
        source.setResult(recognize(png))
      } catch (e: Exception) {
        source.setException(e)
      } finally {
        png.delete()
      }
    }
    return source.task
  }

  private fun recognize(png: File): Text {
    val process = ProcessBuilder("tesseract", png.path, "stdout", "--psm", "11", "tsv")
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
      val element = Text.Element(c[11].trim(), Rect(left, top, left + width, top + height), c[10].toFloat() / 100f)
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
