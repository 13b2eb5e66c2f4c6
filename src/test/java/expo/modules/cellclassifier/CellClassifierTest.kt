/*
 * Exercises the CellClassifier module through Host.call, which settles as ("result", value) or
 * ("rejected", {code, message}). Each test builds its inputs on the spot. image draws a 3 x 2 grid
 * of coloured 100 px cells into a PNG in the cache. model writes a nearest-colour ONNX classifier
 * whose reference colours are those same tones scaled to 0..1, so the expected label of each cell
 * follows from its colour. Progress events are read back from host.events, which Host fills from
 * the module's event listener. A new Host per test keeps events and cache files from carrying over
 * between tests.
 */
package expo.modules.cellclassifier

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import expo.modules.host.Host
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CellClassifierTest {
  private lateinit var host: Host
  // Light colours, so that code text on the cells stays readable for OCR.
  private val colours = intArrayOf(Color.rgb(255, 153, 153), Color.rgb(153, 255, 153), Color.rgb(153, 178, 255), Color.WHITE)
  /**
   * The drawing colours as 0..1 RGB triples, the range the colour classifier's input takes, so
   * each drawn cell's mean lands exactly on one reference colour.
   */
  private val red = unit(colours[0])
  private val green = unit(colours[1])
  private val blue = unit(colours[2])
  private val white = unit(colours[3])

  /**
   * Scales each 0..255 channel by 1/255; for example, rgb(255, 153, 153) becomes 1.0, 0.6, 0.6.
   */
  private fun unit(c: Int) = floatArrayOf(Color.red(c) / 255f, Color.green(c) / 255f, Color.blue(c) / 255f)
  /**
   * Same order as colours, so the classifier's output i names labels[i]: red is A1, green B2, blue
   * C3 and white BLANK.
   */
  private val labels = """["A1","B2","C3","BLANK"]"""
  /**
   * inputSize 16 matches the classifier's declared [1,3,16,16] input. The cells predicted as
   * blankLabel are the ones the tests see reported as NON_CODE.
   */
  private val config = """{"inputSize":16,"normMode":"unit","blankLabel":"BLANK","modelId":"test"}"""
  /**
   * The coarse crop spans the whole 300 x 200 image with no fine margins, and 2 rows by 3 cols
   * yield the same 100 px cells that image draws.
   */
  private val geometry = """{"coarseCropWidth":300,"coarseCropHeight":200,"fineCropLeft":0,"fineCropTop":0,"fineCropRight":0,"fineCropBottom":0,"rows":2,"cols":3}"""

  @Before
  fun setUp() { host = Host() }

  @After
  fun tearDown() = host.close()

  /**
   * The varargs become a list as the module receives them; host.call idles the main looper until
   * the promise settles.
   */
  private fun call(function: String, vararg args: Any?) = host.call("CellClassifier", function, args.toList())

  /** A 3 x 2 grid of 100 px cells: red, green, blue / white, red, white (light tones), with optional text. */
  private fun image(text: String? = null): String {
    // Row-major: index i sits at column i % 3 and row i / 3. For example, i = 4 is column 1, row
    // 1, the rect 100..200 by 100..200, painted red.
    val cells = intArrayOf(colours[0], colours[1], colours[2], colours[3], colours[0], colours[3])
    val bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val paint = Paint()
    cells.forEachIndexed { i, c -> paint.color = c; canvas.drawRect((i % 3) * 100f, (i / 3) * 100f, (i % 3 + 1) * 100f, (i / 3 + 1) * 100f, paint) }
    if (text != null) {
      paint.color = Color.BLACK; paint.textSize = 44f; paint.isAntiAlias = true
      // The baseline at (222, 166) puts the text inside the bottom-right white cell (x 200..300, y
      // 100..200), which is cell index 5.
      canvas.drawText(text, 222f, 166f, paint)
    }
    val file = File(host.app.cacheDir, "cells.png")
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return "file://${file.path}"
  }

  /**
   * One reference colour per label, in labels order, written into the cache on each call.
   */
  private fun model() = TestModels.colourClassifier(File(host.app.cacheDir, "colours.onnx"), listOf(red, green, blue, white)).path

  /**
   * The code of each cell from the result's "cells" list, in cell order.
   */
  @Suppress("UNCHECKED_CAST")
  private fun codes(result: Pair<String, Any?>) = ((result.second as Map<String, Any?>)["cells"] as List<Map<String, Any?>>).map { it["code"] }

  @Test
  fun capabilities() {
    assertEquals("result" to true, call("isAvailable"))
    assertEquals("result" to "BeadAtlas-V10", call("getBundledExtraModelId"))
    assertTrue(call("isLowEndDevice").second is Boolean)
  }

  @Test
  fun classifiesEachCellWithProgressAndTheBlankRule() {
    // The two nulls fill the known-codes and OCR-config slots that later tests fill in.
    val result = call("runInference", image(), geometry, model(), labels, null, null, config)
    // Both white cells come out as NON_CODE rather than BLANK.
    assertEquals(listOf("A1", "B2", "C3", "NON_CODE", "A1", "NON_CODE"), codes(result))
    val progress = host.events.filter { it.first == "onInferenceProgress" }.map { it.second["processed"] to it.second["total"] }
    // One progress event per cell: processed counts 1..6 against a total of 6.
    assertEquals((1..6).map { it to 6 }, progress)
    @Suppress("UNCHECKED_CAST")
    val first = ((result.second as Map<String, Any?>)["cells"] as List<Map<String, Any?>>)[0]
    // An even split over four labels would give 0.25, so this requires the first cell's answer to
    // stand above that.
    assertTrue((first["confidence"] as Double) > 0.25)
    assertEquals("cnn", first["source"])
  }

  @Test
  fun knownCodesMaskTheOtherLabels() {
    // This blue is nearer the green than red or white are, so with B2 unknown a green cell becomes C3.
    val result = call("runInference", image(), geometry, model(), labels, """["A1","C3"]""", null, config)
    // Red cells still read A1 and white cells NON_CODE; only the green cell changes.
    assertEquals(listOf("A1", "C3", "C3", "NON_CODE", "A1", "NON_CODE"), codes(result))
  }

  @Test
  fun ocrFusionOverridesACell() {
    // The test draws "B2" on the white cell 5 and turns OCR on.
    val result = call("runInference", image(text = "B2"), geometry, model(), labels, null, """{"enabled":true}""", config)
    @Suppress("UNCHECKED_CAST")
    val cells = (result.second as Map<String, Any?>)["cells"] as List<Map<String, Any?>>
    assertEquals("B2", cells[5]["code"])
    assertEquals("ocr", cells[5]["source"])
    // cnnCode keeps the classifier's own answer next to the OCR code that replaced it.
    assertEquals("NON_CODE", cells[5]["cnnCode"])
  }

  @Test
  fun fusionConfigDropsBlankCodes() {
    // Codes are trimmed and upper-cased, and entries left blank are dropped: " b2 " gives B2 and "
    // " disappears.
    assertEquals(setOf("B2"), OcrFusion.parseConfig("""{"enabled":true,"codes":[" ","b2 "]}""").codes)
    // A list holding only blank codes yields null, not an empty set.
    assertEquals(null, OcrFusion.parseConfig("""{"enabled":true,"codes":["  "]}""").codes)
    // Unparseable JSON yields a disabled config rather than a thrown error.
    assertFalse(OcrFusion.parseConfig("{bad").enabled)
  }

  @Test
  fun refusesAnEncryptedModelWhileNotActivatedAndBadInputs() {
    // Sixty-four arbitrary bytes under an .enc name. The refusal is expected to say the model is
    // not activated.
    val enc = File(host.app.cacheDir, "model.enc").apply { writeBytes(ByteArray(64) { it.toByte() }) }
    val refused = call("runInference", image(), geometry, enc.path, labels, null, null, config)
    assertEquals("INFERENCE_ERROR", (refused.second as Map<*, *>)["code"])
    assertTrue((refused.second as Map<*, *>)["message"].toString().contains("not activated"))
    val badImage = call("runInference", "file:///nonexistent.png", geometry, model(), labels, null, null, config)
    assertEquals("INFERENCE_ERROR", (badImage.second as Map<*, *>)["code"])
    val badModel = File(host.app.cacheDir, "bad.onnx").apply { writeText("not a model") }
    // For a text file named .onnx, only the rejection kind is checked, not its code.
    assertEquals("rejected", call("runInference", image(), geometry, badModel.path, labels, null, null, config).first)
  }

  /**
   * A flattened [1,11,192,192] tensor in channel-major order, so index i is channel i / 36864, row
   * (i / 192) % 192 and col i % 192. Channels 0 and 4 hold col/192, channels 2 and 6 hold row/192,
   * and all others hold 0. For example, i = 4·36864 + 5 is channel 4, col 5, value 5/192.
   */
  private fun tensor(): List<Double> = List(11 * 192 * 192) { i ->
    val channel = i / (192 * 192)
    val col = i % 192
    val row = (i / 192) % 192
    when (channel) { 0, 4 -> col / 192.0; 2, 6 -> row / 192.0; else -> 0.0 }
  }

  /**
   * Float heads are compared entry by entry within 1e-5, after checking the sizes match.
   */
  private fun assertClose(expected: List<Float>, actual: List<Float>) {
    assertEquals(expected.size, actual.size)
    expected.zip(actual).forEach { (e, a) -> assertEquals(e, a, 1e-5f) }
  }

  @Test
  fun gridCropOnTheBundledModel() {
    @Suppress("UNCHECKED_CAST")
    val heads = call("runGridCropInference", tensor(), 5, 3).second as Map<String, List<Float>>
    // The counts 5 and 3 set the head lengths: colStart and colEnd get 5 entries and rowStart gets
    // 3, following the col and row ramps of tensor.
    assertClose(listOf(0f, 1 / 192f, 2 / 192f, 3 / 192f, 4 / 192f), heads["colStart"]!!)
    assertClose(listOf(0f, 1 / 192f, 2 / 192f), heads["rowStart"]!!)
    assertClose(listOf(0f, 0f, 0f, 0f, 0f), heads["colEnd"]!!)
    // A two-element input can't fill the model's input and is rejected with GRID_CROP_ERROR.
    assertEquals("GRID_CROP_ERROR", (call("runGridCropInference", listOf(1.0, 2.0), 5, 3).second as Map<*, *>)["code"])
  }

  @Test
  fun gridCropWithAModelPath() {
    // With gridCrop, colStart is the max of channel 4 over rows, which is col/192. rowStart is the
    // max of channel 6 over columns, which is row/192, and rowEnd reads the all-zero channel 7.
    // Cols 2 and rows 4 then cut the heads to 2 and 4 entries.
    val path = TestModels.gridCrop(File(host.app.cacheDir, "grid.onnx")).path
    @Suppress("UNCHECKED_CAST")
    val heads = call("runGridCropInferenceWithModel", tensor(), 2, 4, "file://$path").second as Map<String, List<Float>>
    assertClose(listOf(0f, 1 / 192f), heads["colStart"]!!)
    assertClose(listOf(0f, 1 / 192f, 2 / 192f, 3 / 192f), heads["rowStart"]!!)
    assertClose(listOf(0f, 0f, 0f, 0f), heads["rowEnd"]!!)
  }

  @Test
  fun bundledModelsAreCopiedToTheCache() {
    val primary = File(call("getBundledModelPath").second as String)
    val raw = host.app.resources.openRawResource(host.app.resources.getIdentifier("beadatlas_v10l_model", "raw", host.app.packageName)).readBytes()
    // The cached file must match the raw resource byte for byte.
    assertTrue(primary.readBytes().contentEquals(raw))
    val extra = File(call("getBundledExtraModelPath", "BeadAtlas-V10").second as String)
    assertTrue(extra.isFile && extra.name.endsWith(".enc.onnx"))
    // An unknown model id resolves to null instead of rejecting.
    assertEquals("result" to null, call("getBundledExtraModelPath", "Other"))
  }

  @Test
  fun activationKeepsItsDeviceKeyAndRefusesWhatItCannotVerify() {
    val key = call("prepareActivation").second as String
    // A second prepareActivation hands back the same key.
    assertEquals(key, call("prepareActivation").second)
    // When the arguments do not verify, completeActivation resolves false rather than rejecting.
    assertFalse(call("completeActivation", "BeadAtlas-V10", "1", key, "AAAA", "AAAA", 1.0e13).second as Boolean)
  }
}
