package expo.modules.nativegridcanvas

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.opengl.GLUtils
import android.os.SystemClock
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

private const val TEXT_RENDERER_TAG = "GridTextRenderer"

/** Texture budget for text textures, in bytes (12 MB). */
private const val TEXT_TEXTURE_BUDGET_BYTES = 12 * 1024 * 1024

/** Max edge length of the text texture. */
private const val MAX_TEXT_TEXTURE_EDGE_CAP = 4096

/** Detail window tuning. */
private const val MAX_DETAIL_CELL_PX = 192
/**
 * Caps cells at 64 px, a third of the 192 px detail-window cap (192 / 64 = 3).
 */
private const val LEGACY_MAX_CELL_PX = 64

/** Auto-retry budget for text texture generation. */
private const val TEXT_MAX_AUTO_RETRIES = 5

/** Base delay (ms) between text generation retries. */
private const val TEXT_RETRY_BASE_DELAY_MS = 2000L

/** Maximum delay (ms) cap for text generation retries. */
private const val TEXT_RETRY_MAX_DELAY_MS = 60_000L

/** Code text is drawn once a cell covers this many screen pixels, unless the LOD table says otherwise. */
private const val DEFAULT_TEXT_MIN_CELL_PX = 12f

/** Below this many pixels per cell the text raster is not legible, so the window fails instead. */
private const val MIN_TEXT_CELL_PX = 8

/**
 * Draws the grid canvas. Each frame is composed with android.graphics.Canvas into one bitmap in
 * screen pixels, which GL shows as a single full-screen texture. The view writes its state into
 * the properties and set-methods below on the main thread; the GL thread reads them in
 * [onDrawFrame], so they are volatile. Store data is copied under [GridDataStore.read].
 *
 * Data layouts read from the store: the snapshot holds one palette index per cell (row-major);
 * code strings hold one code per palette index; the count map holds one count per cell; the ants
 * mask holds edge bits per cell (1 top, 2 right, 4 bottom, 8 left); focus zones hold one zone id
 * per cell (0 = outside every zone); focus overlay rects and guide overlay segments are groups of
 * four floats in cell units (minRow, minCol, maxRow, maxCol inclusive / x0, y0, x1, y1).
 * Rows and columns of the box and drag ghost are display (unmirrored) cells.
 */
class GLGridRenderer : GLSurfaceView.Renderer {
    @Volatile var scale = 1f
    @Volatile var translateX = 0f
    @Volatile var translateY = 0f
    @Volatile var contentWidth = 0f
    @Volatile var contentHeight = 0f
    @Volatile var rows = 0
    @Volatile var cols = 0
    @Volatile var beadMode = true
    @Volatile var mirrorEnabled = false
    @Volatile var guideVisible = false
    @Volatile var guideColor = "#dc2626"
    @Volatile var guideThickness = "standard"
    @Volatile var rulerShowFirstLast = true
    @Volatile var rulerSkipThresholds: FloatArray = floatArrayOf()
    @Volatile var markDone = false
    @Volatile var highlightDoneMode = "dim"
    @Volatile var showCodeText = true
    @Volatile var hideCodesEnabled = false
    @Volatile var countCellsMode = "off"
    @Volatile var textLodThresholds: FloatArray = floatArrayOf()
    @Volatile var textLodCellPx: IntArray = intArrayOf()
    @Volatile var inactiveDimMode = "brighten"
    @Volatile var dimBrightenColor = "#ffffffd1"
    @Volatile var dimDarkenColor = "#00000099"
    @Volatile var dimBlackMaskColor = "#00000099"
    @Volatile var dimDoneColor = "#00000099"
    @Volatile var antsColorHex = "#2563eb"
    @Volatile var antsMode = "moving"
    @Volatile var antsPhase = 0f
    @Volatile var antsStrokeScale = 1f
    @Volatile var antsDashScale = 1f

    @Volatile private var buildMode = false
    @Volatile private var hasBuildPlan = false
    @Volatile private var focusMode = false
    @Volatile private var boxSelectActive = false
    @Volatile private var boxMinRow = -1
    @Volatile private var boxMaxRow = -1
    @Volatile private var boxMinCol = -1
    @Volatile private var boxMaxCol = -1
    @Volatile private var boxDragActive = false
    @Volatile private var boxDragOffRow = 0
    @Volatile private var boxDragOffCol = 0
    @Volatile private var boxDragIsRegion = false
    @Volatile private var guideInterval = 10
    @Volatile private var guideShiftCol = 0
    @Volatile private var guideShiftRow = 0
    @Volatile private var guideEveryLine = false
    @Volatile private var guideBoardSplit = false
    @Volatile private var guideBoardWidth = 0
    @Volatile private var guideBoardHeight = 0
    @Volatile private var guideSolidWidth = 0f
    @Volatile private var guideDashWidth = 0f
    @Volatile private var highResGridTextEnabled = false
    @Volatile private var gestureActive = false
    @Volatile private var screenScale = 1f
    @Volatile private var originalBitmap: Bitmap? = null

    fun setBuildMode(value: Boolean) { buildMode = value }
    fun setHasBuildPlan(value: Boolean) { hasBuildPlan = value }
    fun setFocusMode(value: Boolean) { focusMode = value }
    fun setBoxSelectActive(value: Boolean) { boxSelectActive = value }
    fun setBoxMinRow(value: Int) { boxMinRow = value }
    fun setBoxMaxRow(value: Int) { boxMaxRow = value }
    fun setBoxMinCol(value: Int) { boxMinCol = value }
    fun setBoxMaxCol(value: Int) { boxMaxCol = value }
    fun setBoxDragActive(value: Boolean) { boxDragActive = value }
    fun setBoxDragOffRow(value: Int) { boxDragOffRow = value }
    fun setBoxDragOffCol(value: Int) { boxDragOffCol = value }
    fun setBoxDragIsRegion(value: Boolean) { boxDragIsRegion = value }
    fun setGuideInterval(value: Int) { guideInterval = value }
    fun setGuideShiftCol(value: Int) { guideShiftCol = value }
    fun setGuideShiftRow(value: Int) { guideShiftRow = value }
    fun setGuideEveryLine(value: Boolean) { guideEveryLine = value }
    fun setGuideBoardSplit(value: Boolean) { guideBoardSplit = value }
    fun setGuideBoardWidth(value: Int) { guideBoardWidth = value }
    fun setGuideBoardHeight(value: Int) { guideBoardHeight = value }
    fun setGuideSolidWidth(value: Float) { guideSolidWidth = value }
    fun setGuideDashWidth(value: Float) { guideDashWidth = value }
    fun setHighResGridTextEnabled(value: Boolean) { highResGridTextEnabled = value }
    fun setGestureActive(value: Boolean) { gestureActive = value }
    fun setScreenScale(value: Float) { screenScale = value }

    /** Called on the main thread; the bitmap is drawn by the next frame on the GL thread. */
    fun setOriginalBitmap(bitmap: Bitmap) { originalBitmap = bitmap }

    /** Failure reports of the text layer, forwarded by the view as onTextRenderDiagnostic. */
    var onTextRenderDiagnostic: ((Map<String, Any>) -> Unit)? = null

    /** Asks the view for another frame after delayMs so a failed text layer can be retried. */
    var onTextRenderRetryRequested: ((layer: String, delayMs: Long) -> Unit)? = null

    /** The ants border mask has at least one edge to draw. */
    val hasAntsData: Boolean get() = GridDataStore.read { it.antsBorderMask.any { b -> b.toInt() != 0 } }

    /** True while the store holds data this renderer has not drawn yet. */
    fun hasPendingStoreUpdates(): Boolean = GridDataStore.run {
        dirtyGrid || dirtyPatch || dirtyFocus || dirtyFocusOverlay || dirtyCodes || dirtyCount ||
            dirtyAnts || dirtyRulerLabels || dirtyGuideOverlay || boardSplitVersion != seenBoardSplitVersion
    }

    // ── Store copies, owned by the drawing thread ──────────────────────────
    private var grid = ShortArray(0)
    private var palette = IntArray(0)
    private var activeMask = ByteArray(0)
    private var doneMask = ByteArray(0)
    private var dataRows = 0
    private var dataCols = 0
    private var codes: Array<String> = emptyArray()
    private var countMap = ShortArray(0)
    private var countRows = 0
    private var countCols = 0
    private var antsMask = ByteArray(0)
    private var antsRows = 0
    private var antsCols = 0
    private var focusZones = ShortArray(0)
    private var focusRects = FloatArray(0)
    private var guideSegments = FloatArray(0)
    private var rulerColLabels = IntArray(0)
    private var rulerRowLabels = IntArray(0)
    @Volatile private var seenBoardSplitVersion = 0
    private var seenSnapshotVersion = 0
    /** Counts snapshots and patches taken in, so the text raster knows when the cells changed. */
    private var gridEdits = 0

    private fun consumeStore() = GridDataStore.read { store ->
        if (store.snapshotVersion != seenSnapshotVersion) {
            seenSnapshotVersion = store.snapshotVersion
            gridEdits++
            grid = store.gridSnapshot.copyOf(); palette = store.palette; activeMask = store.activeMask; doneMask = store.doneMask
            dataRows = store.rows; dataCols = store.cols
        }
        codes = store.codeStrings; countMap = store.countMap; countRows = store.countMapRows; countCols = store.countMapCols
        antsMask = store.antsBorderMask; antsRows = store.antsBorderRows; antsCols = store.antsBorderCols
        focusZones = store.focusZonesBuffer; focusRects = store.focusOverlayRects; guideSegments = store.guideOverlaySegments
        rulerColLabels = store.rulerColLabels; rulerRowLabels = store.rulerRowLabels
        seenBoardSplitVersion = store.boardSplitVersion
    }.also {
        GridDataStore.clearDirtyGrid()
        // Patches are applied after the snapshot they were made against.
        for (p in GridDataStore.drainPatches()) {
            if (p.row in 0 until dataRows && p.col in 0 until dataCols) grid[p.row * dataCols + p.col] = p.paletteIndex.toShort()
            gridEdits++
        }
        GridDataStore.clearDirtyFocus(); GridDataStore.clearDirtyFocusOverlay(); GridDataStore.clearDirtyCodes()
        GridDataStore.clearDirtyCount(); GridDataStore.clearDirtyAnts(); GridDataStore.clearDirtyRulerLabels()
        GridDataStore.clearDirtyGuideOverlay()
    }

    // ── GL: one textured quad ──────────────────────────────────────────────
    private var surfaceWidth = 0
    private var surfaceHeight = 0
    private var program = 0
    private val texture = IntArray(1)
    private val quad = ByteBuffer.allocateDirect(16 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
        .put(floatArrayOf(-1f, -1f, 0f, 1f, 1f, -1f, 1f, 1f, -1f, 1f, 0f, 0f, 1f, 1f, 1f, 0f)).apply { position(0) }

    /** The last composed frame, in screen pixels. */
    internal var frame: Bitmap? = null
        private set

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        val vs = shader(GLES20.GL_VERTEX_SHADER,
            "attribute vec2 p; attribute vec2 t; varying vec2 v; void main() { v = t; gl_Position = vec4(p, 0.0, 1.0); }")
        val fs = shader(GLES20.GL_FRAGMENT_SHADER,
            "precision mediump float; varying vec2 v; uniform sampler2D s; void main() { gl_FragColor = texture2D(s, v); }")
        program = GLES20.glCreateProgram()
        GLES20.glAttachShader(program, vs)
        GLES20.glAttachShader(program, fs)
        GLES20.glLinkProgram(program)
        GLES20.glGenTextures(1, texture, 0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0])
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST)
    }

    private fun shader(type: Int, source: String): Int = GLES20.glCreateShader(type).also {
        GLES20.glShaderSource(it, source)
        GLES20.glCompileShader(it)
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        surfaceWidth = width
        surfaceHeight = height
        GLES20.glViewport(0, 0, width, height)
    }

    override fun onDrawFrame(gl: GL10?) {
        val bitmap = composeFrame(surfaceWidth, surfaceHeight) ?: return
        GLES20.glUseProgram(program)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0])
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)
        val p = GLES20.glGetAttribLocation(program, "p")
        val t = GLES20.glGetAttribLocation(program, "t")
        quad.position(0)
        GLES20.glVertexAttribPointer(p, 2, GLES20.GL_FLOAT, false, 16, quad)
        quad.position(2)
        GLES20.glVertexAttribPointer(t, 2, GLES20.GL_FLOAT, false, 16, quad)
        GLES20.glEnableVertexAttribArray(p)
        GLES20.glEnableVertexAttribArray(t)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }

    // ── Frame composition ──────────────────────────────────────────────────
    private val fill = Paint()
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val bitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG)

    /** Cell geometry in content units, the same layout the view hit-tests against. */
    private inner class Layout {
        val splitActive = guideVisible && guideBoardSplit && guideBoardWidth > 0 && guideBoardHeight > 0
        val cellW = contentWidth / (cols + if (splitActive) max(0, (cols - 1) / guideBoardWidth) else 0)
        val cellH = contentHeight / (rows + if (splitActive) max(0, (rows - 1) / guideBoardHeight) else 0)
        fun x(col: Int) = (col + if (splitActive) col / guideBoardWidth else 0) * cellW
        fun y(row: Int) = (row + if (splitActive) row / guideBoardHeight else 0) * cellH
        fun cell(row: Int, col: Int) = RectF(x(col), y(row), x(col) + cellW, y(row) + cellH)
        /** Data column shown at display column [col]; mirroring is its own inverse, so also the reverse. */
        fun data(col: Int) = if (mirrorEnabled) cols - 1 - col else col
    }

    /** Composes one frame of [width] x [height] screen pixels; null before the surface has a size. */
    private fun composeFrame(width: Int, height: Int): Bitmap? {
        if (width <= 0 || height <= 0) return null
        consumeStore()
        val bitmap = frame?.takeIf { it.width == width && it.height == height && !it.isRecycled }
            ?: Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { frame = it }
        val canvas = Canvas(bitmap)
        canvas.drawColor(BACKGROUND)
        canvas.save()
        canvas.translate(translateX, translateY)
        canvas.scale(scale, scale)
        // One layout per frame, so every layer of it agrees even while the view writes new values.
        val layout = Layout()
        val gridShown = beadMode && rows > 0 && cols > 0
        if (gridShown) drawCells(canvas, layout) else drawSourceImage(canvas)
        if (rows > 0 && cols > 0) {
            if (guideVisible) drawGuides(canvas, layout)
            drawAnts(canvas, layout)
            drawBoxAndGhost(canvas, layout)
        }
        canvas.restore()
        if (gridShown) {
            drawText(canvas, layout, width, height)
            drawRulers(canvas, layout)
        }
        return bitmap
    }

    private fun drawSourceImage(canvas: Canvas) {
        val image = originalBitmap?.takeIf { !it.isRecycled } ?: return
        canvas.save()
        if (mirrorEnabled) canvas.scale(-1f, 1f, contentWidth / 2f, 0f)
        canvas.drawBitmap(image, null, RectF(0f, 0f, contentWidth, contentHeight), bitmapPaint)
        canvas.restore()
    }

    private fun drawCells(canvas: Canvas, layout: Layout) {
        val dataShown = dataRows == rows && dataCols == cols
        val dim = when (inactiveDimMode) {
            "brighten" -> cssColor(dimBrightenColor)
            "darken" -> cssColor(dimDarkenColor)
            else -> cssColor(dimBlackMaskColor)
        }
        val doneDim = cssColor(dimDoneColor)
        val zoned = focusZones.size == rows * cols && focusZones.any { it.toInt() != 0 }
        for (r in 0 until rows) for (d in 0 until cols) {
            val i = r * cols + layout.data(d)
            val rect = layout.cell(r, d)
            fill.color = if (dataShown) colorAt(i) else EMPTY_CELL
            canvas.drawRect(rect, fill)
            if (!dataShown) continue
            val inactive = activeMask.getOrNull(i)?.toInt() == 0 || (zoned && focusZones[i].toInt() == 0)
            if (focusMode && inactive) {
                fill.color = dim
                canvas.drawRect(rect, fill)
            }
            val done = doneMask.getOrNull(i)?.toInt()?.let { it != 0 } == true
            if (markDone && done && highlightDoneMode == "dim") {
                fill.color = doneDim
                canvas.drawRect(rect, fill)
            }
            if (buildMode && done) {
                // Build mode marks each placed bead with a dot in its centre.
                fill.color = contrastOn(colorAt(i))
                canvas.drawCircle(rect.centerX(), rect.centerY(), min(rect.width(), rect.height()) * 0.12f, fill)
            }
        }
        if (buildMode && hasBuildPlan) {
            // With a build plan, the cells of the current batch (the active ones) are outlined.
            stroke.color = cssColor(antsColorHex); stroke.strokeWidth = layout.cellW * 0.08f; stroke.pathEffect = null
            for (r in 0 until rows) for (d in 0 until cols) {
                if (activeMask.getOrNull(r * cols + layout.data(d))?.toInt() == 1) canvas.drawRect(layout.cell(r, d), stroke)
            }
        }
        stroke.color = cssColor(antsColorHex); stroke.strokeWidth = 2f * screenScale / max(scale, 1e-3f); stroke.pathEffect = null
        var k = 0
        while (k + 3 < focusRects.size) {
            val top = layout.cell(focusRects[k].toInt(), 0).top
            val bottom = layout.cell(focusRects[k + 2].toInt(), 0).bottom
            val a = layout.cell(0, layout.data(focusRects[k + 1].toInt()))
            val b = layout.cell(0, layout.data(focusRects[k + 3].toInt()))
            canvas.drawRect(min(a.left, b.left), top, max(a.right, b.right), bottom, stroke)
            k += 4
        }
    }

    private fun colorAt(index: Int): Int {
        val p = grid.getOrNull(index)?.toInt() ?: return EMPTY_CELL
        return palette.getOrNull(p) ?: EMPTY_CELL
    }

    private fun drawGuides(canvas: Canvas, layout: Layout) {
        val onePx = screenScale / max(scale, 1e-3f)
        val widthFactor = when (guideThickness) { "thin" -> 1f; "thick" -> 3f; else -> 2f }
        stroke.color = cssColor(guideColor)
        stroke.pathEffect = if (guideDashWidth > 0f) {
            DashPathEffect(floatArrayOf(max(guideSolidWidth, 1f) * onePx, guideDashWidth * onePx), 0f)
        } else null
        fun vertical(col: Int, w: Float) {
            val x = if (col >= cols) layout.x(cols - 1) + layout.cellW else layout.x(col)
            stroke.strokeWidth = w; canvas.drawLine(x, 0f, x, contentHeight, stroke)
        }
        fun horizontal(row: Int, w: Float) {
            val y = if (row >= rows) layout.y(rows - 1) + layout.cellH else layout.y(row)
            stroke.strokeWidth = w; canvas.drawLine(0f, y, contentWidth, y, stroke)
        }
        if (guideEveryLine) {
            for (c in 0..cols) vertical(c, onePx * 0.5f)
            for (r in 0..rows) horizontal(r, onePx * 0.5f)
        }
        if (guideInterval > 0) {
            for (c in 0..cols) if (Math.floorMod(c - guideShiftCol, guideInterval) == 0) vertical(c, onePx * widthFactor)
            for (r in 0..rows) if (Math.floorMod(r - guideShiftRow, guideInterval) == 0) horizontal(r, onePx * widthFactor)
        }
        var k = 0
        stroke.strokeWidth = onePx * widthFactor
        while (k + 3 < guideSegments.size) {
            canvas.drawLine(guideSegments[k] * layout.cellW, guideSegments[k + 1] * layout.cellH,
                guideSegments[k + 2] * layout.cellW, guideSegments[k + 3] * layout.cellH, stroke)
            k += 4
        }
        stroke.pathEffect = null
    }

    private fun drawAnts(canvas: Canvas, layout: Layout) {
        if (antsRows != rows || antsCols != cols || antsMask.size < rows * cols) return
        val onePx = screenScale / max(scale, 1e-3f)
        val dash = 4f * antsDashScale * onePx
        stroke.strokeWidth = 2f * antsStrokeScale * onePx
        stroke.color = cssColor(antsColorHex)
        stroke.pathEffect = DashPathEffect(floatArrayOf(dash, dash), -antsPhase * dash / 2f)
        for (r in 0 until rows) for (d in 0 until cols) {
            val bits = antsMask[r * cols + layout.data(d)].toInt()
            if (bits == 0) continue
            val rect = layout.cell(r, d)
            val (left, right) = if (mirrorEnabled) 2 to 8 else 8 to 2
            if (bits and 1 != 0) canvas.drawLine(rect.left, rect.top, rect.right, rect.top, stroke)
            if (bits and right != 0) canvas.drawLine(rect.right, rect.top, rect.right, rect.bottom, stroke)
            if (bits and 4 != 0) canvas.drawLine(rect.left, rect.bottom, rect.right, rect.bottom, stroke)
            if (bits and left != 0) canvas.drawLine(rect.left, rect.top, rect.left, rect.bottom, stroke)
        }
        stroke.pathEffect = null
    }

    private fun drawBoxAndGhost(canvas: Canvas, layout: Layout) {
        val onePx = screenScale / max(scale, 1e-3f)
        fun span(r0: Int, c0: Int, r1: Int, c1: Int) =
            RectF(layout.x(c0), layout.y(r0), layout.x(c1) + layout.cellW, layout.y(r1) + layout.cellH)
        val boxCells = if (boxMinRow >= 0 && boxMinCol >= 0 && boxMaxRow >= boxMinRow && boxMaxCol >= boxMinCol) {
            listOf(boxMinRow, boxMinCol, min(boxMaxRow, rows - 1), min(boxMaxCol, cols - 1))
        } else null
        if (boxSelectActive && boxCells != null) {
            stroke.color = cssColor(antsColorHex); stroke.strokeWidth = 2f * onePx
            canvas.drawRect(boxCells.let { (r0, c0, r1, c1) -> span(r0, c0, r1, c1) }, stroke)
        }
        if (!boxDragActive) return
        // A region ghost follows the selection the ants outline; a box ghost follows the box. Either
        // is drawn over the cells its own cells move to, so board gaps fall where they do there.
        val (r0, c0, r1, c1) = (if (boxDragIsRegion) antsBounds(layout) else boxCells) ?: return
        fill.color = (cssColor(antsColorHex) and 0x00ffffff) or 0x55000000
        canvas.drawRect(span(r0 + boxDragOffRow, c0 + boxDragOffCol, r1 + boxDragOffRow, c1 + boxDragOffCol), fill)
    }

    private fun antsBounds(layout: Layout): List<Int>? {
        if (antsRows != rows || antsCols != cols) return null
        var r0 = Int.MAX_VALUE; var c0 = Int.MAX_VALUE; var r1 = -1; var c1 = -1
        for (r in 0 until rows) for (d in 0 until cols) {
            if (antsMask.getOrNull(r * cols + layout.data(d))?.toInt() ?: 0 == 0) continue
            r0 = min(r0, r); c0 = min(c0, d); r1 = max(r1, r); c1 = max(c1, d)
        }
        return if (r1 < 0) null else listOf(r0, c0, r1, c1)
    }

    // ── Code text and counts ───────────────────────────────────────────────
    private var textWindow: TextRasterWindow? = null
    /** What the cached raster was drawn from; when any of it changes the raster is dropped. */
    private var textSource: List<Any> = emptyList()
    private var darkText: Bitmap? = null
    private var lightText: Bitmap? = null
    private var textAttempts = 0
    private var failedWindow: TextRasterWindow? = null
    private var textRetryAt = 0L

    /** Pixels per cell for the text raster from the LOD tables, or 0 when text is not shown. */
    private fun textCellPx(screenCellPx: Float): Int {
        val minShown = textLodThresholds.firstOrNull() ?: DEFAULT_TEXT_MIN_CELL_PX
        if (screenCellPx < minShown) return 0
        var px = screenCellPx.toInt()
        for (i in textLodThresholds.indices) {
            if (screenCellPx >= textLodThresholds[i]) textLodCellPx.getOrNull(i)?.let { px = it }
        }
        return min(px, if (highResGridTextEnabled) MAX_DETAIL_CELL_PX else LEGACY_MAX_CELL_PX)
    }

    private fun drawText(canvas: Canvas, layout: Layout, width: Int, height: Int) {
        val screenCellPx = layout.cellW * scale
        val showCodes = showCodeText && !hideCodesEnabled && codes.isNotEmpty() && dataRows == rows && dataCols == cols
        val showCounts = countCellsMode != "off" && countRows == rows && countCols == cols && countMap.size >= rows * cols
        val cellPx = textCellPx(screenCellPx)
        if (!(showCodes || showCounts) || cellPx == 0) return
        // The visible cells, in display coordinates.
        val c0 = visibleIndex(-translateX / scale, layout.cellW, guideBoardWidth, layout.splitActive, cols)
        val c1 = visibleIndex((width - translateX) / scale, layout.cellW, guideBoardWidth, layout.splitActive, cols) + 1
        val r0 = visibleIndex(-translateY / scale, layout.cellH, guideBoardHeight, layout.splitActive, rows)
        val r1 = visibleIndex((height - translateY) / scale, layout.cellH, guideBoardHeight, layout.splitActive, rows) + 1
        if (c1 <= c0 || r1 <= r0) return
        val source = listOf(gridEdits, codes, countMap, mirrorEnabled, showCodes, showCounts)
        if (source != textSource) { textSource = source; textWindow = null }
        // During a gesture the last raster is reused, so text is only rebuilt once the view rests.
        val window = if (gestureActive && textWindow != null) textWindow!! else rasterize(layout, r0, r1, c0, c1, cellPx, showCodes, showCounts) ?: return
        val dark = darkText ?: return
        val light = lightText ?: return
        for (colorAndMask in listOf(TEXT_DARK to dark, TEXT_LIGHT to light)) {
            bitmapPaint.color = colorAndMask.first
            forEachBlock(window) { br0, br1, bc0, bc1 ->
                val src = Rect((bc0 - window.colStart) * window.cellPx, (br0 - window.rowStart) * window.cellPx,
                    (bc1 - window.colStart) * window.cellPx, (br1 - window.rowStart) * window.cellPx)
                val dst = RectF(translateX + layout.x(bc0) * scale, translateY + layout.y(br0) * scale,
                    translateX + (layout.x(bc1 - 1) + layout.cellW) * scale, translateY + (layout.y(br1 - 1) + layout.cellH) * scale)
                canvas.drawBitmap(colorAndMask.second, src, dst, bitmapPaint)
            }
        }
    }

    /** Splits a window into the runs of cells that lie on one board, so gaps are skipped. */
    private fun forEachBlock(w: TextRasterWindow, block: (Int, Int, Int, Int) -> Unit) {
        val split = guideVisible && guideBoardSplit && guideBoardWidth > 0 && guideBoardHeight > 0
        fun runs(start: Int, end: Int, size: Int): List<Pair<Int, Int>> {
            if (!split) return listOf(start to end)
            val out = mutableListOf<Pair<Int, Int>>()
            var s = start
            while (s < end) { val e = min(end, (s / size + 1) * size); out += s to e; s = e }
            return out
        }
        for ((r0, r1) in runs(w.rowStart, w.rowEnd, guideBoardHeight)) for ((c0, c1) in runs(w.colStart, w.colEnd, guideBoardWidth)) block(r0, r1, c0, c1)
    }

    private fun visibleIndex(pos: Float, cell: Float, board: Int, split: Boolean, count: Int): Int {
        val slot = floor(pos / cell).toInt()
        val index = if (split) slot - slot / (board + 1) else slot
        return index.coerceIn(0, count - 1)
    }

    /**
     * Rasterises the codes (or counts) of the window into two one-byte-per-pixel masks, one for
     * text on light cells and one for text on dark cells. A window over the texture budget or edge
     * cap at the smallest legible size, or a failed allocation, is a failure that is retried with
     * back-off.
     */
    private fun rasterize(layout: Layout, r0: Int, r1: Int, c0: Int, c1: Int, wantedPx: Int, showCodes: Boolean, showCounts: Boolean): TextRasterWindow? {
        var px = wantedPx
        fun fits(w: TextRasterWindow) = w.textureWidth <= MAX_TEXT_TEXTURE_EDGE_CAP && w.textureHeight <= MAX_TEXT_TEXTURE_EDGE_CAP &&
            2L * w.byteCount <= TEXT_TEXTURE_BUDGET_BYTES
        var window = TextRasterWindow(r0, r1, c0, c1, px)
        while (!fits(window) && px > MIN_TEXT_CELL_PX) { px = max(MIN_TEXT_CELL_PX, px * 3 / 4); window = TextRasterWindow(r0, r1, c0, c1, px) }
        if (window == textWindow) return window
        // A failed window waits for its retry time; another window starts afresh.
        if (window == failedWindow && SystemClock.uptimeMillis() < textRetryAt) return null
        if (window != failedWindow) textAttempts = 0
        return try {
            if (!fits(window)) throw IllegalStateException("text window ${window.textureWidth}x${window.textureHeight} exceeds the texture budget")
            val dark = Bitmap.createBitmap(window.textureWidth, window.textureHeight, Bitmap.Config.ALPHA_8)
            val light = Bitmap.createBitmap(window.textureWidth, window.textureHeight, Bitmap.Config.ALPHA_8)
            val darkCanvas = Canvas(dark)
            val lightCanvas = Canvas(light)
            textPaint.color = Color.BLACK
            for (r in r0 until r1) for (d in c0 until c1) {
                val i = r * cols + layout.data(d)
                val label = if (showCounts) countMap[i].toInt().takeIf { it > 0 }?.toString()
                else codes.getOrNull(grid.getOrNull(i)?.toInt() ?: -1)
                if (label.isNullOrEmpty()) continue
                val target = if (isDark(colorAt(i))) lightCanvas else darkCanvas
                textPaint.textSize = px * if (label.length > 3) 0.32f else 0.42f
                val cx = (d - c0 + 0.5f) * px
                val cy = (r - r0 + 0.5f) * px - (textPaint.ascent() + textPaint.descent()) / 2f
                target.drawText(label, cx, cy, textPaint)
            }
            darkText?.recycle(); lightText?.recycle()
            darkText = dark; lightText = light; textWindow = window; textAttempts = 0; failedWindow = null
            window
        } catch (e: Throwable) {
            failedWindow = window
            textFailed(window, e)
            null
        }
    }

    private fun textFailed(window: TextRasterWindow, error: Throwable) {
        textAttempts++
        val retry = textAttempts <= TEXT_MAX_AUTO_RETRIES
        val delayMs = min(TEXT_RETRY_MAX_DELAY_MS, TEXT_RETRY_BASE_DELAY_MS shl (textAttempts - 1).coerceIn(0, 20))
        textRetryAt = if (retry) SystemClock.uptimeMillis() + delayMs else Long.MAX_VALUE
        Log.w(TEXT_RENDERER_TAG, "text layer failed (attempt $textAttempts): ${error.message}")
        onTextRenderDiagnostic?.invoke(mapOf(
            "layer" to "codes",
            "status" to if (retry) "retrying" else "gave_up",
            "reason" to (error.message ?: error.javaClass.simpleName),
            "attempt" to textAttempts,
            "delayMs" to if (retry) delayMs else 0L,
            "cellPx" to window.cellPx,
            "textureWidth" to window.textureWidth,
            "textureHeight" to window.textureHeight,
        ))
        if (retry) onTextRenderRetryRequested?.invoke("codes", delayMs)
    }

    private fun drawRulers(canvas: Canvas, layout: Layout) {
        if (rulerColLabels.isEmpty() && rulerRowLabels.isEmpty()) return
        val cellPx = layout.cellW * scale
        // Each threshold the cell size falls below doubles the label step.
        val step = 1 shl rulerSkipThresholds.count { cellPx < it }
        textPaint.color = RULER_TEXT
        textPaint.textSize = 10f * screenScale
        fill.color = RULER_BACKGROUND
        val band = 14f * screenScale
        canvas.drawRect(0f, 0f, canvas.width.toFloat(), band, fill)
        canvas.drawRect(0f, 0f, band * 1.6f, canvas.height.toFloat(), fill)
        fun shown(i: Int, n: Int) = i % step == 0 || (rulerShowFirstLast && (i == 0 || i == n - 1))
        for (d in 0 until cols) {
            if (!shown(d, cols)) continue
            val label = rulerColLabels.getOrNull(layout.data(d)) ?: continue
            val x = translateX + (layout.x(d) + layout.cellW / 2f) * scale
            canvas.drawText(label.toString(), x, band * 0.8f, textPaint)
        }
        for (r in 0 until min(rows, rulerRowLabels.size)) {
            if (!shown(r, rows)) continue
            val y = translateY + (layout.y(r) + layout.cellH / 2f) * scale
            canvas.drawText(rulerRowLabels[r].toString(), band * 0.8f, y - (textPaint.ascent() + textPaint.descent()) / 2f, textPaint)
        }
    }

    private companion object {
        val BACKGROUND = Color.rgb(243, 244, 246)
        val EMPTY_CELL = Color.rgb(255, 255, 255)
        val TEXT_DARK = Color.rgb(17, 24, 39)
        val TEXT_LIGHT = Color.rgb(255, 255, 255)
        val RULER_TEXT = Color.rgb(55, 65, 81)
        val RULER_BACKGROUND = Color.argb(230, 255, 255, 255)

        fun isDark(color: Int) = Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114 < 128_000

        fun contrastOn(color: Int) = if (isDark(color)) TEXT_LIGHT else TEXT_DARK

        /** Parses "#rgb", "#rrggbb" or "#rrggbbaa" (alpha last, as CSS writes it). */
        fun cssColor(hex: String): Int {
            val h = hex.removePrefix("#")
            return try {
                when (h.length) {
                    3 -> Color.rgb(h.substring(0, 1).repeat(2).toInt(16), h.substring(1, 2).repeat(2).toInt(16), h.substring(2, 3).repeat(2).toInt(16))
                    6 -> (0xff000000L or h.toLong(16)).toInt()
                    8 -> h.toLong(16).let { ((it and 0xff) shl 24 or (it shr 8)).toInt() }
                    else -> Color.TRANSPARENT
                }
            } catch (_: NumberFormatException) {
                Color.TRANSPARENT
            }
        }
    }
}
