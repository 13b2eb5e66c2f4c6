/*
 * Drives the NativeGridCanvas module through the test Host. Module functions fill the shared
 * GridDataStore, and createView builds a view whose GLGridRenderer frame bitmap is read back pixel
 * by pixel. Touch helpers, or raw MotionEvents, produce events that the Host records by name. Most
 * tests load data before creating the view and read pixels straight after. After any later change
 * they advance the Host clock before reading the frame again.
 */
package expo.modules.nativegridcanvas

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import expo.modules.host.Host
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NativeGridCanvasTest {
  /**
   * A fresh Host for each test, closed in tearDown.
   */
  private lateinit var host: Host
  /**
   * ARGB literals wrap to negative Ints through toInt, the same form Bitmap.getPixel returns, so
   * pixels compare directly.
   */
  private val red = 0xFFE62828.toInt()
  private val blue = 0xFF285ADC.toInt()
  private val green = 0xFF2EB84B.toInt()

  @Before
  fun setUp() {
    host = Host()
    // The store is one per process, as in the app: clear what earlier tests left.
    for ((function, args) in listOf("updateCodeStrings" to listOf(emptyList<String>()), "updateAntsBorder" to listOf(emptyList<Int>(), 0, 0),
      "updateRulerLabels" to listOf(emptyList<Int>(), emptyList<Int>()), "updateFocusZones" to listOf(emptyList<Int>()),
      "updateFocusOverlay" to listOf(emptyList<Double>()), "updateGuideOverlay" to listOf(emptyList<Double>()),
      "updateCountMap" to listOf(emptyList<Int>(), 0, 0), "updateBoardSplit" to listOf(false, 0, 0))) {
      // Each store list is reset by its own module function with empty data, and the board split
      // is turned off.
      host.call("NativeGridCanvas", function, args)
    }
    // Queued patches and a pending centre region survive the calls above, so they are drained here
    // too. Otherwise a later drain, as in dataFunctionsFillTheStore, would also see leftovers from
    // earlier tests.
    GridDataStore.drainPatches()
    GridDataStore.drainCenterRegion()
  }

  @After
  fun tearDown() = host.close()

  /**
   * The varargs become the argument list that host.call passes to the module function.
   */
  private fun call(function: String, vararg args: Any?) = host.call("NativeGridCanvas", function, args.toList())

  /** A 3 x 3 snapshot: palette 0 red, 1 blue, 2 green, laid out row by row. */
  private fun snapshot(cells: List<Int> = listOf(0, 1, 2, 1, 2, 0, 2, 0, 1), active: List<Int> = List(9) { 1 }, done: List<Int> = List(9) { 0 }) =
    call("updateSnapshot", cells, listOf(red, blue, green).map { it.toLong().and(0xffffffffL).toDouble() }, active, done, 3, 3)

  /** A 300 x 300 canvas of 3 x 3 cells, 100 px each on screen. */
  private fun canvas(props: Map<String, Any?> = emptyMap()) =
    host.createView("NativeGridCanvas", 300, 300, mapOf("gridRows" to 3.0, "gridCols" to 3.0) + props) as NativeGridCanvasView

  /**
   * The renderer is a private field read by reflection, so renaming that field breaks every pixel
   * test.
   */
  private fun renderer(view: NativeGridCanvasView) =
    NativeGridCanvasView::class.java.getDeclaredField("renderer").apply { isAccessible = true }.get(view) as GLGridRenderer

  /**
   * Fails with a NullPointerException if the renderer has not drawn a frame yet.
   */
  private fun pixel(view: NativeGridCanvasView, x: Int, y: Int) = renderer(view).frame!!.getPixel(x, y)

  /**
   * Each step becomes [action, x, y, time] with time i * stepMs; with stepMs 60 the steps land at
   * 0, 60, 120 ms and so on.
   */
  private fun touch(view: View, vararg steps: Triple<String, Float, Float>, stepMs: Long = 20) =
    host.touch(view, steps.mapIndexed { i, (action, x, y) -> listOf(action, x, y, i * stepMs) })

  /**
   * Payloads of every recorded event with this name, in the order they were sent.
   */
  private fun events(name: String) = host.events.filter { it.first == name }.map { it.second }

  @Test
  fun dataFunctionsFillTheStore() {
    snapshot()
    call("patchCell", 0, 1, 2)
    call("patchCells", listOf(1, 1, 0, 2, 2, 1))
    call("updateFocusZones", listOf(0, 1, 1))
    call("updateAntsBorder", listOf(9, 3, 0), 1, 3)
    call("updateCodeStrings", listOf("A1", "B2", "C3"))
    call("updateCountMap", listOf(1, 2, 3, 4), 2, 2)
    call("updateFocusOverlay", listOf(0.0, 0.0, 1.0, 1.0))
    call("updateGuideOverlay", listOf(0.0, 1.5, 3.0, 1.5))
    call("updateRulerLabels", listOf(1, 2, 3), listOf(3, 2, 1))
    call("updateBoardSplit", true, 2, 2)
    call("setCenterRegion", 1, 1, 2, 2)
    // The checks run inside read, which hands the lambda the store's state.
    GridDataStore.read { s ->
      assertEquals(3, s.rows)
      assertEquals(listOf(red, blue, green), s.palette.toList())
      // Cells are kept as Shorts of palette indexes, row by row.
      assertEquals(listOf<Short>(0, 1, 2, 1, 2, 0, 2, 0, 1), s.gridSnapshot.toList())
      assertEquals(listOf<Short>(0, 1, 1), s.focusZonesBuffer.toList())
      assertEquals(listOf<Byte>(9, 3, 0), s.antsBorderMask.toList())
      assertEquals(listOf("A1", "B2", "C3"), s.codeStrings.toList())
      assertEquals(2, s.countMapCols)
      // The four doubles arrive as four float values.
      assertEquals(4, s.focusOverlayRects.size)
      assertEquals(1.5f, s.guideOverlaySegments[1])
      assertEquals(listOf(3, 2, 1), s.rulerRowLabels.toList())
      assertTrue(s.boardSplitEnabled)
      // setCenterRegion marks the region dirty until it is drained.
      assertTrue(s.dirtyCenterRegion)
    }
    // patchCells takes flat (row, col, index) triples, so [1,1,0,2,2,1] gives (1,1,0) and (2,2,1)
    // after the single patchCell. All three are queued in call order, and draining empties the
    // queue.
    assertEquals(listOf(GridDataStore.CellPatch(0, 1, 2), GridDataStore.CellPatch(1, 1, 0), GridDataStore.CellPatch(2, 2, 1)), GridDataStore.drainPatches())
    assertEquals(GridDataStore.CenterRegion(1, 1, 2, 2), GridDataStore.drainCenterRegion())
  }

  @Test
  fun drawsCellsInTheirPaletteColoursAndPatches() {
    snapshot()
    val view = canvas()
    // With 100 px cells, (50,50), (150,50) and (250,50) are the centres of row 0, columns 0 to 2:
    // palette 0, 1 and 2.
    assertEquals(listOf(red, blue, green), listOf(pixel(view, 50, 50), pixel(view, 150, 50), pixel(view, 250, 50)))
    // Row 2, column 0 is snapshot entry 6, palette 2.
    assertEquals(green, pixel(view, 50, 250))
    call("patchCell", 0, 0, 2)
    // The patch only shows after the clock moves and a new frame is drawn.
    host.advance(50)
    assertEquals(green, pixel(view, 50, 50))
    assertEquals(blue, pixel(view, 150, 50))
  }

  @Test
  fun propsReachTheViewAndTheRenderer() {
    snapshot()
    val view = canvas(mapOf("guideColor" to "#00ff00", "textLodThresholds" to listOf(8.0, 40.0), "textLodCellPx" to listOf(16.0, 48.0),
      "boxSelectMode" to "select", "beadMode" to true, "antsStrokeScale" to 2.0))
    assertEquals("#00ff00", view.guideColor)
    // The list of doubles is stored as an IntArray.
    assertEquals(listOf(16, 48), view.textLodCellPx.toList())
    val r = renderer(view)
    assertEquals("#00ff00", r.guideColor)
    assertEquals(2f, r.antsStrokeScale)
    assertEquals(3, r.cols)
    // The content is 90 units wide, 3 columns of 30, and the scale fits it to 300 px, so one cell
    // is 30 * scale px on screen.
    assertEquals(90f, r.contentWidth)
    assertEquals(300f / 90f, r.scale, 1e-4f)
    // A change of a prop is drawn by the next frame.
    host.appContext.setViewProp("NativeGridCanvas", view, "mirrorEnabled", true)
    host.advance(50)
    assertTrue(r.mirrorEnabled)
  }

  @Test
  fun everyPropSetsTheViewPropertyOfItsName() {
    val view = canvas()
    // The props declared by the module's view definition, keyed by name.
    val props = host.appContext.modules.getValue("NativeGridCanvas").second.view!!.props
    // Pinned count: adding or removing a prop means changing this number.
    assertEquals(58, props.size)
    // Numbers and arrays become doubles so a field stored as Int, Float or an array compares equal
    // to the double value that was sent.
    fun plain(v: Any?): Any? = when (v) {
      is Number -> v.toDouble()
      is FloatArray -> v.map { it.toDouble() }
      is IntArray -> v.map { it.toDouble() }
      else -> v
    }
    for ((name, prop) in props) {
      // Each prop gets a value of its declared type; lists get [3.0, 5.0] and every other type
      // gets 7.0.
      val value: Any = when (prop.type.classifier) {
        Boolean::class -> true
        String::class -> ""
        List::class -> listOf(3.0, 5.0)
        else -> 7.0
      }
      host.appContext.setViewProp("NativeGridCanvas", view, name, value)
      val field = NativeGridCanvasView::class.java.getDeclaredField(name).apply { isAccessible = true }
      // Each prop must land in a view field of exactly the same name; the prop name is the failure
      // message.
      assertEquals(name, plain(value), plain(field.get(view)))
    }
  }

  @Test
  fun tapsReportCellsMirroredWhenAsked() {
    snapshot()
    val view = canvas()
    // onReady is sent once when the view is created.
    assertEquals(1, events("onReady").size)
    // (250,50) is row 0, column 2.
    touch(view, Triple("down", 250f, 50f), Triple("up", 250f, 50f))
    host.appContext.setViewProp("NativeGridCanvas", view, "mirrorEnabled", true)
    // Mirrored, screen column 2 maps to data column 3 - 1 - 2 = 0, so row 1 is reported as column
    // 0.
    touch(view, Triple("down", 250f, 150f), Triple("up", 250f, 150f))
    assertEquals(listOf(mapOf("row" to 0, "col" to 2), mapOf("row" to 1, "col" to 0)), events("onCellPress"))
    // Mirroring flips the drawing too.
    host.advance(50)
    // Screen column 2 now shows data column 0, which holds palette 0.
    assertEquals(red, pixel(view, 250, 50))
  }

  @Test
  fun paintingSendsAStrokeWithEveryCellCrossed() {
    snapshot()
    val view = canvas(mapOf("editTool" to "pen"))
    // The later moves jump from cell (0,0) to (1,1) to (2,2). The checks below require each pair
    // of consecutive reported cells to differ by at most one row and one column, so the skipped
    // cells must be filled in.
    touch(view, Triple("down", 50f, 50f), Triple("move", 75f, 55f), Triple("move", 80f, 60f), Triple("move", 150f, 150f),
      Triple("move", 250f, 250f), Triple("up", 250f, 250f), stepMs = 60)
    val kinds = host.events.map { it.first }.filter { it.startsWith("onPaint") || it == "onCellPress" }
    assertEquals("onPaintStrokeStart", kinds.first())
    assertEquals("onPaintStrokeEnd", kinds.last())
    val cells = events("onCellPress").map { (it["row"] as Int) to (it["col"] as Int) }
    assertEquals(0 to 0, cells.first())
    assertEquals(2 to 2, cells.last())
    // No step between reported cells may be larger than one cell in either direction.
    cells.zipWithNext().forEach { (a, b) -> assertTrue(abs(a.first - b.first) <= 1 && abs(a.second - b.second) <= 1) }
  }

  /**
   * Sends one two-pointer event, pointer ids 0 and 1, with the given action, then lets 20 ms pass.
   */
  private fun twoFingers(view: View, action: Int, downTime: Long, a: Pair<Float, Float>, b: Pair<Float, Float>) {
    val props = Array(2) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
    val coords = arrayOf(a, b).map { (x, y) -> MotionEvent.PointerCoords().apply { this.x = x; this.y = y; pressure = 1f; size = 1f } }.toTypedArray()
    val event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 2, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
    view.dispatchTouchEvent(event)
    event.recycle()
    host.advance(20)
  }

  private fun pinch(view: View, spread: Float) {
    val down = SystemClock.uptimeMillis()
    view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100f, 150f, 0))
    // The action carries pointer index 1, the second finger going down.
    twoFingers(view, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), down, 100f to 150f, 200f to 150f)
    // Each step widens the gap by spread on each side; with spread 20, four steps take the fingers
    // from 100 px apart to 260 px apart.
    for (step in 1..4) twoFingers(view, MotionEvent.ACTION_MOVE, down, 100f - step * spread to 150f, 200f + step * spread to 150f)
    twoFingers(view, MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), down, 100f - 4 * spread to 150f, 200f + 4 * spread to 150f)
    // The final up is at the first finger's last position.
    view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 100f - 4 * spread, 150f, 0))
    host.advance(50)
  }

  @Test
  fun pansAndZoomsAndBouncesBack() {
    snapshot()
    val view = canvas()
    val r = renderer(view)
    touch(view, Triple("down", 150f, 150f), Triple("move", 170f, 160f), Triple("move", 200f, 180f), Triple("up", 200f, 180f))
    // The drag went from (150,150) to (200,180), so the content moves by 50 and 30.
    assertEquals(50f, r.translateX, 1f)
    assertEquals(30f, r.translateY, 1f)
    // Panned far away, the content comes back to keep 60 px in view.
    touch(view, Triple("down", 150f, 150f), Triple("move", 200f, 150f), Triple("move", 900f, 150f), Triple("up", 900f, 150f))
    // A drag of 750 px is pulled back to 240: content 300 px wide starting at x 240 leaves 60 px,
    // 240 to 300, on screen.
    assertEquals(240f, r.translateX, 1f)
    val before = r.scale
    pinch(view, 20f)
    // With the finger gap growing from 100 to 260 px, the zoom is expected to exceed 1.2 times.
    assertTrue(r.scale > before * 1.2f)
    host.appContext.setViewProp("NativeGridCanvas", view, "zoomLocked", true)
    val locked = r.scale
    pinch(view, 20f)
    // With zoom locked the same pinch leaves the scale unchanged.
    assertEquals(locked, r.scale, 1e-4f)
  }

  @Test
  fun aSecondFingerEndsAPaintStroke() {
    snapshot()
    val view = canvas(mapOf("editTool" to "pen"))
    val down = SystemClock.uptimeMillis()
    // One finger down at (50,50) starts a pen stroke in cell (0,0).
    view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 50f, 50f, 0))
    host.advance(20)
    // The moves stay on row 0 and end at x 160, inside column 1.
    for (x in listOf(75f, 80f, 150f, 160f)) {
      view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, 50f, 0))
      host.advance(60)
    }
    // A second finger going down must end the stroke, so exactly one start and one end are
    // recorded.
    twoFingers(view, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), down, 150f to 50f, 150f to 250f)
    assertEquals(listOf("onPaintStrokeStart", "onPaintStrokeEnd"), host.events.map { it.first }.filter { it.startsWith("onPaint") })
    // The two fingers then pan the view and paint nothing more.
    val presses = events("onCellPress").size
    val before = renderer(view).translateY
    // Both fingers move down together by up to 60 px.
    for (dy in listOf(20f, 40f, 60f)) twoFingers(view, MotionEvent.ACTION_MOVE, down, 150f to 50f + dy, 150f to 250f + dy)
    assertTrue(renderer(view).translateY > before + 30f)
    // Moving two fingers must send no further cell presses.
    assertEquals(presses, events("onCellPress").size)
  }

  @Test
  fun boxSelectGrowsAndResizesByItsCorners() {
    snapshot()
    val view = canvas(mapOf("boxSelectMode" to "select"))
    // Dragging from cell (0,0) to cell (1,1) selects rows 0 to 1 and columns 0 to 1.
    touch(view, Triple("down", 50f, 50f), Triple("move", 80f, 90f), Triple("move", 150f, 150f), Triple("up", 150f, 150f))
    assertEquals(mapOf("minRow" to 0, "maxRow" to 1, "minCol" to 0, "maxCol" to 1), events("onBoxSelectChange").last())
    // Grabbing the bottom-right corner moves it; the top-left stays.
    touch(view, Triple("down", 195f, 195f), Triple("move", 230f, 230f), Triple("move", 260f, 270f), Triple("up", 260f, 270f))
    assertEquals(mapOf("minRow" to 0, "maxRow" to 2, "minCol" to 0, "maxCol" to 2), events("onBoxSelectChange").last())
  }

  @Test
  fun aLongPressPicksUpTheBoxAndDropsItElsewhere() {
    snapshot()
    val view = canvas(mapOf("boxSelectMode" to "move", "boxMinRow" to 0.0, "boxMaxRow" to 1.0, "boxMinCol" to 0.0, "boxMaxCol" to 1.0))
    // With stepMs 250 the finger rests 250 ms before the first tiny move, the long press. The drop
    // in cell (2,2), starting from cell (1,1), gives an offset of one row and one column.
    touch(view, Triple("down", 100f, 100f), Triple("move", 101f, 101f), Triple("move", 250f, 250f), Triple("up", 250f, 250f), stepMs = 250)
    assertEquals(listOf(mapOf("dr" to 1, "dc" to 1)), events("onSelectionDrop"))
    // A region outside box mode is picked up the same way.
    host.appContext.setViewProp("NativeGridCanvas", view, "boxSelectMode", "")
    for ((name, value) in listOf("regionDragEnabled" to true, "regionDragMinRow" to 1, "regionDragMaxRow" to 1, "regionDragMinCol" to 1, "regionDragMaxCol" to 1)) {
      host.appContext.setViewProp("NativeGridCanvas", view, name, value)
    }
    // Dragging from cell (1,1) to cell (1,0) gives no row change and a column change of -1.
    touch(view, Triple("down", 150f, 150f), Triple("move", 151f, 151f), Triple("move", 50f, 150f), Triple("up", 50f, 150f), stepMs = 250)
    assertEquals(mapOf("dr" to 0, "dc" to -1), events("onSelectionDrop").last())
  }

  @Test
  fun centresOnARegion() {
    snapshot()
    val view = canvas()
    val r = renderer(view)
    // Zooming in first means centring needs an actual pan.
    pinch(view, 40f)
    // The region spans rows 2 to 3 and columns 2 to 3, so its midpoint sits 2.5 cells in on both
    // axes.
    call("setCenterRegion", 2, 2, 3, 3)
    // The move is animated over 300 ms of real time.
    repeat(30) { Thread.sleep(15); host.advance(16) }
    // 30 content units per cell, as in propsReachTheViewAndTheRenderer.
    val cellOnScreen = 30f * r.scale
    // The midpoint must end at the view centre, 150 px.
    assertEquals(150f, r.translateX + 2.5f * cellOnScreen, 2f)
    assertEquals(150f, r.translateY + 2.5f * cellOnScreen, 2f)
  }

  @Test
  fun showsTheCroppedSourceImage() {
    // A 200 x 100 bitmap: the left half is blue and the right half is red.
    val bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)
    Canvas(bitmap).apply { drawColor(Color.BLUE); drawRect(100f, 0f, 200f, 100f, Paint().apply { color = Color.RED }) }
    val file = File(host.app.cacheDir, "source.png")
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    // The clip picks the right, red half, 100 x 100, and fills the whole view with it.
    val view = canvas(mapOf("beadMode" to false, "imageWidth" to 100.0, "imageHeight" to 100.0, "imageUri" to "file://${file.path}",
      "sourceClipX" to 100.0, "sourceClipY" to 0.0, "sourceClipWidth" to 100.0, "sourceClipHeight" to 100.0))
    // Decoding finishes at some later time, so the frame is polled for up to 5000 ms until the
    // centre turns red.
    host.idleUntil(5000) { Thread.sleep(20); host.advance(16); pixel(view, 150, 150) == Color.RED }
    // Even the corner is red, so only the clipped half is shown.
    assertEquals(Color.RED, pixel(view, 20, 20))
  }

  @Test
  fun dimsInactiveCellsAndHighlightsDoneOnes() {
    // Cell 1 is inactive and cell 2 is done.
    snapshot(active = listOf(1, 0, 1, 1, 1, 1, 1, 1, 1), done = listOf(0, 0, 1, 0, 0, 0, 0, 0, 0))
    val view = canvas(mapOf("focusMode" to true, "inactiveDimMode" to "darken", "markDone" to true, "highlightDoneMode" to "dim"))
    // An active cell that is not done keeps its colour.
    assertEquals(red, pixel(view, 50, 50))
    // #00000099 darkens blue; done green is dimmed by the done colour.
    assertTrue(Color.blue(pixel(view, 150, 50)) < Color.blue(blue) / 2 + 10)
    assertTrue(Color.green(pixel(view, 250, 50)) < Color.green(green) / 2 + 10)
    host.appContext.setViewProp("NativeGridCanvas", view, "inactiveDimMode", "brighten")
    host.advance(50)
    // Brightening lifts the red channel of the blue cell above 200.
    assertTrue(Color.red(pixel(view, 150, 50)) > 200)
  }

  /**
   * Counts ink pixels in the inner 80 x 80 of a 100 px cell, with a 10 px margin. Ink means both
   * red and green are below 80, which the green background never is.
   */
  private fun darkPixels(view: NativeGridCanvasView, left: Int, top: Int): Int {
    val frame = renderer(view).frame!!
    var n = 0
    for (y in top + 10 until top + 90) for (x in left + 10 until left + 90) if (Color.red(frame.getPixel(x, y)) < 80 && Color.green(frame.getPixel(x, y)) < 80) n++
    return n
  }

  @Test
  fun codeTextShowsOnLargeCellsOnly() {
    // All cells are green, so dark text stands out.
    snapshot(cells = List(9) { 2 })
    call("updateCodeStrings", listOf("A1", "B2", "C3"))
    // Cells are 100 px on screen, above the 40 px threshold, so the test expects code text to be
    // drawn.
    val view = canvas(mapOf("textLodThresholds" to listOf(40.0), "textLodCellPx" to listOf(48.0)))
    assertTrue(darkPixels(view, 0, 0) > 30)
    // A 150 px threshold is above the 100 px cell size, so text disappears.
    host.appContext.setViewProp("NativeGridCanvas", view, "textLodThresholds", listOf(150.0))
    host.advance(50)
    assertEquals(0, darkPixels(view, 0, 0))
  }

  @Test
  fun codeLabelsFollowPatchesAndTheMirror() {
    // Both palette entries are green; only entry 1 has a code, so only its cells carry text.
    call("updateSnapshot", listOf(1, 0, 0, 0, 0, 0, 0, 0, 0), List(2) { green.toLong().and(0xffffffffL).toDouble() }, List(9) { 1 }, List(9) { 0 }, 3, 3)
    call("updateCodeStrings", listOf("", "B2"))
    val view = canvas(mapOf("textLodThresholds" to listOf(40.0), "textLodCellPx" to listOf(48.0)))
    assertTrue(darkPixels(view, 0, 0) > 30)
    // Cell (0,0) loses its code and cell (0,2) gains it, so the text must move with the patches.
    call("patchCell", 0, 0, 0)
    call("patchCell", 0, 2, 1)
    host.advance(50)
    assertEquals(0, darkPixels(view, 0, 0))
    assertTrue(darkPixels(view, 200, 0) > 30)
    host.appContext.setViewProp("NativeGridCanvas", view, "mirrorEnabled", true)
    host.advance(50)
    // Mirrored, data column 2 is drawn at screen column 0.
    assertTrue(darkPixels(view, 0, 0) > 30)
    assertEquals(0, darkPixels(view, 200, 0))
  }

  @Test
  fun aMirroredGridWithFewerRulerLabelsThanColumnsStillDraws() {
    snapshot()
    // One ruler label each against three columns, with mirroring on.
    val view = canvas(mapOf("mirrorEnabled" to true))
    call("updateRulerLabels", listOf(1), listOf(1))
    call("patchCell", 1, 1, 0)
    host.advance(50)
    // The patch is still drawn after the short label lists, so the frame kept rendering.
    assertEquals(red, pixel(view, 150, 150))
    // Data column 0, the only one labelled, is shown last.
    fun inkAbove(left: Int) = (left + 30 until left + 90).sumOf { x -> (0 until 14).count { y -> Color.red(pixel(view, x, y)) < 150 } }
    // The top strip over screen column 2 holds ink; the mirror puts data column 0 there.
    assertTrue(inkAbove(200) > 0)
    assertEquals(0, inkAbove(0))
  }

  @Test
  fun guidesAndAntsShow() {
    snapshot(cells = List(9) { 2 })
    // Only cell 0 carries an ants border.
    call("updateAntsBorder", listOf(1, 0, 0, 0, 0, 0, 0, 0, 0), 3, 3)
    val view = canvas(mapOf("guideVisible" to true, "guideInterval" to 1.0, "guideColor" to "#ff00ff", "antsColorHex" to "#0000ff"))
    // With interval 1 a guide line falls on the column boundary near x 100, in exact magenta.
    assertTrue((97..103).any { pixel(view, it, 150) == 0xFFFF00FF.toInt() })
    // The top three rows over cell 0, where its border runs.
    val antsRow = (20 until 80).flatMap { x -> (0..2).map { y -> pixel(view, x, y) } }
    assertTrue(antsRow.any { Color.blue(it) > 200 && Color.red(it) < 60 })
    assertTrue(renderer(view).hasAntsData)
    // The boundary pixel is covered by the guide, not cell colour.
    assertNotEquals(green, pixel(view, 100, 150))
  }

  @Test
  fun aFailedTextLayerIsRetriedWithBackOff() {
    // One row of 600 cells, all palette 2.
    call("updateSnapshot", List(600) { 2 }, listOf(red, blue, green).map { it.toLong().and(0xffffffffL).toDouble() }, List(600) { 1 }, List(600) { 0 }, 1, 600)
    call("updateCodeStrings", listOf("A1", "B2", "C3"))
    // 6000 px over 600 columns gives 10 px cells, above the 4 px threshold, so the test expects a
    // text layer to be attempted and to fail.
    host.createView("NativeGridCanvas", 6000, 100, mapOf("gridRows" to 1.0, "gridCols" to 600.0, "textLodThresholds" to listOf(4.0), "textLodCellPx" to listOf(32.0)))
    val first = events("onTextRenderDiagnostic").first()
    assertEquals("retrying", first["status"])
    // The first retry waits 2000 ms.
    assertEquals(2000L, first["delayMs"])
    // Moving past the first delay lets the retry run and fail again.
    host.advance(2200)
    // The second delay doubles to 4000 ms.
    assertEquals(listOf(2000L, 4000L), events("onTextRenderDiagnostic").map { it["delayMs"] }.distinct().take(2))
  }
}
