/*
 * Drives the ExpoGridOcr module through Host. result and rejection assert how the call settled,
 * then unwrap the value or the error code. pattern draws a 12 x 12 board with numbered axes, which
 * grid detection, axis reading and region OCR read back; the warp, classify and sampling tests
 * draw their own small bitmaps. Two tests step around Host.call. One calls callFunction with its
 * own Promise so it can act while a request runs. The other calls ImageLoader and the number-grid
 * code directly.
 */
package expo.modules.gridocr

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import expo.modules.host.Host
import expo.modules.kotlin.Promise
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GridOcrTest {
  private lateinit var host: Host

  @Before
  fun setUp() { host = Host() }

  @After
  fun tearDown() = host.close()

  private fun call(function: String, vararg args: Any?) = host.call("ExpoGridOcr", function, args.toList())

  @Suppress("UNCHECKED_CAST")
  private fun result(function: String, vararg args: Any?): Map<String, Any?> {
    val (kind, value) = call(function, *args)
    assertEquals("result", kind)
    return value as Map<String, Any?>
  }

  /**
   * Fails the test unless the call rejected; returns the rejection's code.
   */
  private fun rejection(function: String, vararg args: Any?): String? {
    val (kind, value) = call(function, *args)
    assertEquals("rejected", kind)
    return (value as Map<*, *>)["code"] as String?
  }

  /**
   * PNG at quality 100 is lossless, so drawn colours reach the module unchanged.
   */
  private fun save(bitmap: Bitmap, name: String): String {
    val file = File(host.app.cacheDir, name)
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return "file://${file.path}"
  }

  /**
   * A bead pattern: 12 x 12 cells of 40 px from (80, 80), its columns numbered 1..12 above it and
   * its rows down its left, in colours from the palette below; cell (0, 0) carries the code A1.
   */
  private fun pattern(numbers: Boolean = true): String {
    // 620 px leaves an 80 px margin before the 12 × 40 = 480 px grid and 60 px after it.
    val bitmap = Bitmap.createBitmap(620, 620, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(Color.WHITE)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    for (r in 0 until 12) for (c in 0 until 12) {
      // A checkerboard, so neighbouring cells always differ in colour.
      paint.color = if ((r + c) % 2 == 0) Color.rgb(230, 40, 40) else Color.rgb(40, 90, 220)
      // Each cell is inset 2 px on every side, leaving 4 px white gaps between cells.
      canvas.drawRect(80f + c * 40 + 2, 80f + r * 40 + 2, 80f + c * 40 + 38, 80f + r * 40 + 38, paint)
    }
    paint.color = Color.BLACK
    paint.textAlign = Paint.Align.CENTER
    paint.textSize = 20f
    if (numbers) for (i in 1..12) {
      // Column number i is centred at x = 80 + (i − 0.5)·40, so 1 sits at 100 and 12 at 540, with
      // its baseline at 62, above the grid's top at 80.
      canvas.drawText("$i", 80f + (i - 0.5f) * 40, 62f, paint)
      // Row numbers are centred at x = 45, with the baseline 7 px below the row's centre to
      // roughly centre 20 px text.
      canvas.drawText("$i", 45f, 80f + (i - 0.5f) * 40 + 7, paint)
    }
    return save(bitmap, if (numbers) "pattern.png" else "blank.png")
  }

  /**
   * The two hex values are the cell colours rgb(250, 190, 190) and rgb(190, 210, 250) drawn in the
   * classify test.
   */
  private val palette = listOf(mapOf("code" to "A1", "hex" to "#fabebe"), mapOf("code" to "B2", "hex" to "#bed2fa"))

  @Test
  fun capabilities() {
    assertEquals("result" to true, call("supportsNumberGrid"))
    val caps = result("getNumberGridCapabilities")
    assertEquals(listOf(1, 2), caps["apiVersions"])
    assertEquals(true, (caps["features"] as Map<*, *>)["cancellation"])
  }

  @Test
  fun detectsTheGridFromItsAxisNumbers() {
    val grid = result("detectNumberGrid", mapOf("imageUri" to pattern()))
    // Cell size may be off by 2 px and the origin by 4 px.
    assertEquals(40.0, grid["cellW"] as Double, 2.0)
    assertEquals(40.0, grid["cellH"] as Double, 2.0)
    assertEquals(80.0, grid["originX"] as Double, 4.0)
    assertEquals(80.0, grid["originY"] as Double, 4.0)
    assertEquals(12, grid["cols"])
    assertEquals(12, grid["rows"])
    // apiVersion 2 with includeInlierHits adds per-axis evidence, in which the hit list length
    // must equal inlierCount.
    val v2 = result("detectNumberGrid", mapOf("imageUri" to pattern(), "apiVersion" to 2.0, "evidence" to mapOf("includeInlierHits" to true)))
    assertEquals(2, v2["apiVersion"])
    val x = (v2["evidence"] as Map<*, *>)["x"] as Map<*, *>
    assertTrue((x["inlierCount"] as Int) >= 4)
    assertEquals(x["inlierCount"], (x["inlierHits"] as List<*>).size)
  }

  @Test
  fun rejectsBadRequests() {
    assertEquals("invalid_input", rejection("detectNumberGrid", mapOf("imageUri" to "")))
    assertEquals("invalid_input", rejection("detectNumberGrid", mapOf("imageUri" to "file:///missing.png")))
    // Without axis numbers, either the OCR stage or the fit stage may fail, so either code is
    // accepted.
    assertTrue(rejection("detectNumberGrid", mapOf("imageUri" to pattern(numbers = false))) in setOf("ocr_failed", "fit_failed"))
    // A 1 ms timeout is expected to expire before detection completes.
    assertEquals("timeout", rejection("detectNumberGrid", mapOf("imageUri" to pattern(), "timeoutMs" to 1.0)))
  }

  @Test
  fun cancelsARunningRequestAndRefusesADuplicateId() {
    var settled: String? = null
    // Calling callFunction directly leaves the test free while the request is pending; Host.call
    // would idle until it settled.
    host.appContext.callFunction("ExpoGridOcr", "detectNumberGrid", listOf(mapOf("imageUri" to pattern(), "requestId" to "r1")), object : Promise {
      override fun resolve(value: Any?) { settled = "resolved" }

      override fun reject(code: String, message: String?, cause: Throwable?) { settled = code }
    })
    // Gives the first request time to take the id r1 before the duplicate arrives.
    Thread.sleep(100)
    // A second request with the same id is refused while the first is still running.
    assertEquals("invalid_input", rejection("detectNumberGrid", mapOf("imageUri" to pattern(), "requestId" to "r1")))
    assertEquals("result" to true, call("cancelNumberGrid", "r1"))
    host.idleUntil { settled != null }
    assertEquals("cancelled", settled)
    // Once r1 has settled, its id is no longer known and cancelling returns false.
    assertEquals("result" to false, call("cancelNumberGrid", "r1"))
  }

  @Test
  fun recognizesOneAxis() {
    val uri = pattern()
    // The ROI band (x 60..580, y 35..75) covers the column numbers, whose baseline is at 62.
    val x = result("recognizeNumberAxis", mapOf("imageUri" to uri, "axis" to "x", "sourceWidth" to 620.0, "sourceHeight" to 620.0,
      "roi" to mapOf("x" to 60.0, "y" to 35.0, "w" to 520.0, "h" to 40.0)))
    // Most numbers read sit over their column (x) or row (y); OCR may misread a few.
    fun placed(axis: Map<String, Any?>, key: String) = (axis["hits"] as List<*>).map { it as Map<*, *> }
      .count { Math.abs(80.0 + ((it["value"] as Int) - 0.5) * 40 - (it[key] as Double)) < 12.0 }
    assertTrue(placed(x, "cx") >= 6)
    val y = result("recognizeNumberAxis", mapOf("imageUri" to uri, "axis" to "y", "sourceWidth" to 620.0, "sourceHeight" to 620.0,
      "roi" to mapOf("x" to 20.0, "y" to 60.0, "w" to 50.0, "h" to 520.0)))
    assertTrue(placed(y, "cy") >= 6)
    // Axis z is rejected.
    assertEquals("invalid_input", rejection("recognizeNumberAxis", mapOf("imageUri" to uri, "axis" to "z", "sourceWidth" to 620.0, "sourceHeight" to 620.0)))
    // This request gives no axis and a source size of 6000 x 5000 for a 620 x 620 image, and is
    // rejected.
    assertEquals("invalid_input", rejection("recognizeNumberAxis", mapOf("imageUri" to uri, "sourceWidth" to 6000.0, "sourceHeight" to 5000.0)))
  }

  @Test
  fun recognizingTheWholeImageKeepsTheCallersBitmap() {
    val uri = pattern()
    val bitmap = ImageLoader.loadOrientedForGrid(host.app, Uri.parse(uri).toString())
    // The whole-image rect goes through recognizeAxis in a single horizontal chunk; afterwards the
    // caller's bitmap must still be unrecycled.
    val pipeline = PinPinDouNumberGridPipeline.DEFAULT.copy(horizontalChunks = 1)
    kotlinx.coroutines.runBlocking { PinPinDouNumberGrid.recognizeAxis(bitmap, android.graphics.RectF(0f, 0f, 620f, 620f), true, pipeline) }
    assertTrue(!bitmap.isRecycled)
  }

  @Test
  fun warpsAQuadToARectangle() {
    val bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(Color.WHITE)
    canvas.drawRect(50f, 50f, 100f, 150f, Paint().apply { color = Color.RED })
    val uri = save(bitmap, "quad.png")
    // The quad is the square 50..150; passing NaN for the top-left x builds the invalid-corners
    // request.
    fun corners(tlx: Double) = mapOf(
      "topLeft" to mapOf("x" to tlx, "y" to 50.0), "topRight" to mapOf("x" to 150.0, "y" to 50.0),
      "bottomRight" to mapOf("x" to 150.0, "y" to 150.0), "bottomLeft" to mapOf("x" to 50.0, "y" to 150.0))
    // The 100 x 100 source square maps to a 100 x 50 output: x keeps scale 1 and y halves. The red
    // rect at x 50..100 therefore fills output x 0..50, so (20, 25) is red and (80, 25) is white.
    val params = mapOf("imageUri" to uri, "corners" to corners(50.0), "outputWidth" to 100.0, "outputHeight" to 50.0,
      "sourceWidth" to 200.0, "sourceHeight" to 200.0)
    val out = result("warpPerspective", params)
    val warped = BitmapFactory.decodeFile(Uri.parse(out["imageUri"] as String).path)
    assertEquals(100, warped.width)
    assertEquals(50, warped.height)
    assertEquals(Color.RED, warped.getPixel(20, 25))
    assertEquals(Color.WHITE, warped.getPixel(80, 25))
    assertEquals("invalid_input", rejection("warpPerspective", params + ("corners" to corners(Double.NaN))))
    // An 8192 x 4096 output is refused.
    assertEquals("invalid_input", rejection("warpPerspective", params + mapOf("outputWidth" to 8192.0, "outputHeight" to 4096.0)))
  }

  @Test
  fun classifiesCellsByCodeTextAndPaletteColour() {
    val bitmap = Bitmap.createBitmap(240, 80, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(Color.WHITE)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    // Cell 1 (x 80..160) takes the A1 palette colour and cell 2 the B2 colour; cell 0 stays white
    // and carries the text B2.
    paint.color = Color.rgb(250, 190, 190); canvas.drawRect(80f, 0f, 160f, 80f, paint)
    paint.color = Color.rgb(190, 210, 250); canvas.drawRect(160f, 0f, 240f, 80f, paint)
    paint.color = Color.BLACK; paint.textSize = 34f; paint.textAlign = Paint.Align.CENTER
    canvas.drawText("B2", 40f, 52f, paint)
    val uri = save(bitmap, "classify.png")
    val out = result("classifyCells", mapOf("imageUri" to uri, "anchorX" to 0.0, "anchorY" to 0.0, "rows" to 1.0, "cols" to 3.0,
      "cellSize" to 80.0, "palette" to palette))
    val cells = (out["cells"] as List<*>).map { it as Map<*, *> }
    // Cell 0 is read from its text and cells 1 and 2 from their colours; summary counts cells per
    // code.
    assertEquals(listOf("B2", "A1", "B2"), cells.map { it["code"] })
    assertTrue(cells[0]["source"].toString().contains("ocr"))
    assertEquals("palette", cells[1]["source"])
    assertEquals(mapOf("B2" to 2, "A1" to 1), out["summary"])
    // The caller's tokens are read too, and a digit read as a letter is corrected: AL → A1.
    val withTokens = result("classifyCells", mapOf("imageUri" to uri, "anchorX" to 0.0, "anchorY" to 0.0, "rows" to 1.0, "cols" to 3.0,
      "cellSize" to 80.0, "palette" to palette, "tokens" to listOf(mapOf("text" to "AL", "x" to 170.0, "y" to 20.0, "w" to 60.0, "h" to 40.0))))
    // The token's centre (200, 40) lies in cell 2, so its corrected A1 replaces the palette's B2
    // there.
    assertEquals(listOf("B2", "A1", "A1"), (withTokens["cells"] as List<*>).map { (it as Map<*, *>)["code"] })
    // An empty palette with no anchor is refused.
    assertEquals("invalid_input", rejection("classifyCells", mapOf("imageUri" to uri, "rows" to 1.0, "cols" to 3.0, "cellSize" to 80.0, "palette" to emptyList<Any>())))
  }

  @Test
  fun readsRegionsInOrder() {
    // The first rect (x 420..560) covers the numbers 10, 11 and 12, centred at 460, 500 and 540.
    // The second is a blank 4 x 4 corner, and the third is the left strip beside row 1.
    val out = result("ocrRegions", mapOf("imageUri" to pattern(), "rects" to listOf(
      mapOf("x" to 420.0, "y" to 36.0, "w" to 140.0, "h" to 40.0),
      mapOf("x" to 0.0, "y" to 0.0, "w" to 4.0, "h" to 4.0),
      mapOf("x" to 20.0, "y" to 80.0, "w" to 50.0, "h" to 40.0),
    )))
    val regions = (out["regions"] as List<*>).map { it as Map<*, *> }
    // Regions come back in request order, each tagged with its index.
    assertEquals(listOf(0, 1, 2), regions.map { it["index"] })
    assertTrue((regions[0]["rawElementTexts"] as List<*>).count { it in setOf("10", "11", "12") } >= 2)
    // The blank corner yields an empty list rather than being left out.
    assertEquals(emptyList<Any>(), regions[1]["rawElementTexts"])
  }

  @Test
  fun samplesCornersMeansAndPatches() {
    val bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(Color.rgb(10, 20, 30))
    canvas.drawRect(42f, 42f, 58f, 58f, Paint().apply { color = Color.rgb(200, 100, 50) })
    // In the rect 30..70, the corners fall on the rgb(10, 20, 30) background while the mean lands
    // inside the 42..58 square. The second rect lies wholly off the left edge.
    val out = result("sampleCells", mapOf("imageUri" to save(bitmap, "sample.png"), "patchSize" to 2.0, "cornerSize" to 0.2, "subSampleRatio" to 0.2, "rects" to listOf(
      mapOf("x" to 30.0, "y" to 30.0, "w" to 40.0, "h" to 40.0),
      mapOf("x" to -100.0, "y" to 10.0, "w" to 40.0, "h" to 40.0),
    )))
    val cells = (out["cells"] as List<*>).map { it as Map<*, *> }
    assertEquals(listOf(10, 20, 30), cells[0]["cornerRgb"])
    assertEquals(listOf(200, 100, 50), cells[0]["meanRgb"])
    // A patch size of 2 gives 2 × 2 pixels of 3 channels, which is 12 values.
    assertEquals(12, (cells[0]["patch"] as List<*>).size)
    // A cell wholly off the left edge has no corners to sample.
    assertNull(cells[1]["cornerRgb"])
    assertNotNull(cells[0]["patch"])
  }
}
