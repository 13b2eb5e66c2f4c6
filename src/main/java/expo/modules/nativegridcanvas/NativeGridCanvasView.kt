/*
 * Hosts an OpenGL grid canvas inside an Expo view. Props set on this view are copied into a
 * GLGridRenderer on every frame by a Choreographer callback. That callback asks the GL surface to
 * render only when something marked the view dirty, and it stops itself after a few idle frames
 * unless marching-ants data keeps it going. Touches go through onTouchEvent into a scale detector
 * and a gesture detector, which pan, pinch-zoom, paint cells, resize a box selection or drag a
 * picked-up selection. The viewport is a user scale and translation layered on a fit-to-view base
 * transform, and every hit test inverts that combined transform before reporting cells as map
 * events.
 */
package expo.modules.nativegridcanvas

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.opengl.GLSurfaceView
import android.os.SystemClock
import android.view.Choreographer
import android.view.GestureDetector
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.ViewConfiguration
import android.widget.LinearLayout
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.views.ExpoView
import java.net.URL
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * The view is created in code with an AppContext, so it has no standard (Context, AttributeSet)
 * constructor, and the lint suppression covers that.
 */
@SuppressLint("ViewConstructor")
class NativeGridCanvasView(
    context: Context,
    appContext: AppContext
) : ExpoView(context, appContext) {

    /**
     * Created in init before the GL surface is given it as its renderer, then fed the whole view
     * state in every doFrame.
     */
    private lateinit var renderer: GLGridRenderer
    /**
     * Renders only on request (RENDERMODE_WHEN_DIRTY) and keeps its EGL context across pause.
     */
    private lateinit var glView: GLSurfaceView

    // --- Props ---
    var gridCols = 0
    var gridRows = 0
    /**
     * When true with positive rows and cols, content size is a grid of 30 units per cell instead
     * of the image size.
     */
    var beadMode = true
    /**
     * Passed to the renderer as is on every frame. This view never interprets the value.
     */
    var countCellsMode = "off"
    var highlightDoneMode = "dim"
    var antsStrokeScale = 1f
    var antsDashScale = 1f
    /**
     * The colour strings here and below are handed to the renderer unparsed on every frame.
     */
    var antsColorHex: String = "#2563eb"
    /**
     * Only the value "moving" advances antsPhase in doFrame. Other modes leave the phase where it
     * stopped.
     */
    var antsMode = "moving"
    var inactiveDimMode = "brighten"
    var dimBrightenColor: String = "#ffffffd1"
    var dimDarkenColor: String = "#00000099"
    var dimBlackMaskColor: String = "#00000099"
    var dimDoneColor: String = "#00000099"
    var showCodeText = true
    var guideVisible = false
    var guideColor = "#dc2626"
    var guideInterval = 10
    /**
     * Level-of-detail tables forwarded to the renderer each frame. This view never reads their
     * contents.
     */
    var textLodThresholds: FloatArray = floatArrayOf()
    var textLodCellPx: IntArray = intArrayOf()
    var rulerSkipThresholds: FloatArray = floatArrayOf()
    var rulerShowFirstLast = true  // 是否显示首尾的标尺编号
    /**
     * Set by pinch, scroll, pointer-down and long-press drag, and cleared on up or cancel. The
     * renderer receives it ORed with the centering-animation flag.
     */
    private var isGestureActive = false

    var buildMode = false
    var hasBuildPlan = false
    var focusMode = false
    /**
     * Source rectangle in image pixels. A non-positive width or height disables cropping, and all
     * four values are part of the image cache key.
     */
    var sourceClipX = 0f
    var sourceClipY = 0f
    var sourceClipWidth = 0f
    var sourceClipHeight = 0f
    /**
     * Flips the column sent in cell-press events: column c becomes gridCols - 1 - c, so with 10
     * columns a hit on column 2 is reported as 7. Box and drag coordinates stay unmirrored.
     */
    var mirrorEnabled = false

    /**
     * Stored only. A data change is signalled through onDataVersionChanged, which just requests a
     * render.
     */
    var dataVersion = 0

    // --- 图片加载 ---
    private var imageReloadScheduled = false
    /**
     * The uri plus the four clip values joined by '|'. A load with an equal key is skipped, and an
     * async result whose key no longer matches is dropped.
     */
    private var lastLoadedImageKey = ""

    // --- 变换 ---
    private var viewportScale = 1f
    /**
     * User translation in screen pixels, added after the fit translation has been scaled by
     * viewportScale.
     */
    private var viewportTranslateX = 0f
    private var viewportTranslateY = 0f
    /**
     * Snapshot taken at pinch start, so each onScale works from the gesture's starting transform
     * instead of accumulating per-event changes.
     */
    private var savedScale = 1f
    private var savedTranslateX = 0f
    private var savedTranslateY = 0f
    /**
     * Focal point at pinch start, used to find the content point that must stay under the moving
     * focus.
     */
    private var pinchFocalX = 0f
    private var pinchFocalY = 0f

    // --- 动画 ---
    private var antsPhase = 0f

    // --- 状态 ---
    private var needsRender = true
    /**
     * Tells ensureChoreographer whether a frame callback is already posted, so only one loop runs.
     * doFrame clears it when the loop stops after idle frames, and detach clears it too.
     */
    @Volatile private var choreographerRunning = false
    /**
     * Counts consecutive frames with nothing new. It is reset whenever a render is requested, and
     * the loop ends once it passes 3 without ants data.
     */
    private var idleFrameCount = 0

    // --- Gesture detectors ---
    private val scaleDetector: ScaleGestureDetector
    /**
     * Its built-in long press is turned off. This view times long presses itself.
     */
    private val gestureDetector: GestureDetector

    // --- 手势状态 ---
    private var editPendingX = 0f
    /**
     * Position of the first single-finger scroll event while an edit tool is active. It is painted
     * only after the grace period passes or when the finger lifts.
     */
    private var editPendingY = 0f
    /**
     * Time the pending point was captured. It is reset to 0 once that point is emitted, which
     * marks it as consumed.
     */
    private var editPendingTime = 0L
    /**
     * Single-finger scrolls younger than 80 ms paint nothing, so a second finger landing within
     * that window turns the touch into a pan with no cell painted.
     */
    private val EDIT_GRACE_MS = 80L
    /**
     * True from the first single-finger scroll until the touch ends. Touch-down and pointer-down
     * clear it.
     */
    private var editPendingActive = false

    // --- 框选状态 ---
    var boxSelectMode = ""  // "" = 普通模式，非空 = 框选模式
    /**
     * Inclusive box bounds in display (unmirrored) cell coordinates. A boxMinRow of -1 means no
     * box exists.
     */
    var boxMinRow = -1
    var boxMaxRow = -1
    var boxMinCol = -1
    var boxMaxCol = -1
    private var boxAnchorRow = 0  // newbox 拖拽起始行
    private var boxAnchorCol = 0
    private var boxDragMode = ""  // "corner" = 角点拖拽, "newbox" = 新建框选
    private var boxFixedRow = 0  // corner 模式不动的那个角的行
    private var boxFixedCol = 0
    /**
     * Last cell emitted in a paint stroke, with mirroring already applied. It is used to skip
     * repeats and to fill gaps, and is cleared at touch down and up.
     */
    private var lastDraggedCell: Pair<Int, Int>? = null

    // --- 长按拖动选区（振动+拾起）---
    var regionDragEnabled = false
    /**
     * Inclusive bounds of the selection that can be picked up by a long press outside box mode. A
     * regionDragMinRow below 0 means there is nothing to pick up.
     */
    var regionDragMinRow = -1
    var regionDragMaxRow = -1
    var regionDragMinCol = -1
    var regionDragMaxCol = -1
    /**
     * True from the long press firing until up or cancel. While set, moves update the drag offset
     * instead of panning or painting.
     */
    private var boxDragMoving = false
    private var boxDragStartRow = 0
    private var boxDragStartCol = 0
    /**
     * Row and column distance between the cell under the finger and the cell where the drag
     * started. Sent as dr and dc on drop when either is non-zero.
     */
    private var boxDragOffRow = 0
    private var boxDragOffCol = 0
    /**
     * Passed to the renderer each frame to tell a region drag from a box drag.
     */
    private var dragGhostIsRegion = false

    /**
     * Delay before a still finger over a draggable area picks it up. Moving beyond touch slop
     * first cancels it.
     */
    private val LONG_PRESS_MS = 220L
    private var longPressPending = false
    /**
     * Read lazily from the platform configuration, then compared against the Manhattan distance
     * from the down point.
     */
    private val touchSlopPx: Float by lazy { ViewConfiguration.get(context).scaledTouchSlop.toFloat() }
    private var lpDownX = 0f
    private var lpDownY = 0f
    /**
     * Posted at touch-down, and removed on a move beyond slop, a second finger, a scroll, up or
     * cancel.
     */
    private val longPressRunnable = Runnable { fireLongPressDrag() }

    // --- Events ---
    private val onCellPress by EventDispatcher()
    /**
     * Sent once, on the first layout that has a non-zero size.
     */
    private val onReady by EventDispatcher()
    private val onPaintStrokeStart by EventDispatcher()
    private val onPaintStrokeEnd by EventDispatcher()
    private val onBoxSelectChange by EventDispatcher()
    private val onSelectionDrop by EventDispatcher()
    private val onTextRenderDiagnostic by EventDispatcher()

    private var didEmitReady = false
    /**
     * True between onPaintStrokeStart and onPaintStrokeEnd. Every path that ends a stroke checks
     * it, so an end is sent only for a started stroke.
     */
    private var strokeActiveNative = false
    /**
     * Uptime deadline per text layer at which rendering should be retried. A later request for the
     * same layer replaces its earlier deadline.
     */
    private val textRetryDeadlines = mutableMapOf<String, Long>()

    /**
     * Drops every deadline that has passed, reschedules for the earliest one left and requests a
     * frame so the renderer can try again.
     */
    private val textRetryRunnable = Runnable {
        val now = SystemClock.uptimeMillis()
        textRetryDeadlines.entries.removeAll { it.value <= now }
        scheduleNextTextRetry()
        requestRenderUpdate()
    }

    // ====== Render frame callback ======

    private val choreographerCallback = object : Choreographer.FrameCallback {
        // Runs each vsync while the loop is active. It advances the ants, applies pending
        // centering and the centering animation, and pushes the full view state to the renderer.
        // It asks the GL view to render only if needsRender is set, and reposts itself while ants
        // exist or until three idle frames pass.
        override fun doFrame(frameTimeNanos: Long) {
            // 频闪动画帧率降级
            if (renderer.hasAntsData && antsMode == "moving") {
                // A 66 ms minimum gap caps ant movement at about 15 steps per second, whatever the
                // vsync rate.
                if (frameTimeNanos - lastAntsTimeNs >= 66_000_000L) {
                    antsPhase += 1f
                    lastAntsTimeNs = frameTimeNanos
                    needsRender = true
                    idleFrameCount = 0
                }
            }

            // Store changes the renderer has not yet consumed keep the frame dirty.
            if (renderer.hasPendingStoreUpdates()) {
                needsRender = true
                idleFrameCount = 0
            }

            // 居中请求：取出待居中区域
            if (GridDataStore.dirtyCenterRegion) {
                // A null region is ignored. Otherwise centering starts an animation from the
                // current translation.
                val region = GridDataStore.drainCenterRegion()
                if (region != null) {
                    applyCenterOnRegion(region.r0, region.c0, region.r1, region.c1)
                    needsRender = true
                    idleFrameCount = 0
                }
            }

            // 居中动画
            if (animating) {
                // Uses System.nanoTime instead of frameTimeNanos, matching animStartTimeNs, which
                // was also read from nanoTime.
                val elapsed = System.nanoTime() - animStartTimeNs
                val t = (elapsed.toFloat() / animDurationNs).coerceIn(0f, 1f)
                // Example: halfway through, t = 0.5 gives 1 - 0.125 = 0.875 of the distance
                // covered.
                val eased = 1f - (1f - t) * (1f - t) * (1f - t) // cubic ease-out
                viewportTranslateX = animStartTx + (animTargetTx - animStartTx) * eased
                viewportTranslateY = animStartTy + (animTargetTy - animStartTy) * eased
                needsRender = true
                idleFrameCount = 0
                // Only translation animates. Scale stays at its current value.
                if (t >= 1f) animating = false
            }

            // Recomputed every frame because props, view size and board split can change between
            // frames.
            val (ctW, ctH) = currentContentSize()
            val (baseScale, baseTx, baseTy) = currentFitMetrics()
            // Composes the user and fit transforms as screen = viewportTranslate + viewportScale *
            // (baseT + baseScale * content). With viewportScale 2, baseScale 0.5, baseTx 10 and
            // viewportTranslateX -30, the renderer gets scale 1 and translateX -10.
            renderer.scale = viewportScale * baseScale
            renderer.translateX = viewportTranslateX + viewportScale * baseTx
            renderer.translateY = viewportTranslateY + viewportScale * baseTy
            renderer.beadMode = beadMode
            renderer.mirrorEnabled = mirrorEnabled
            renderer.guideVisible = guideVisible
            renderer.setBuildMode(buildMode)
            renderer.setHasBuildPlan(hasBuildPlan)
            renderer.setFocusMode(focusMode)
            // A box counts as active only when box mode is on and a box exists, which boxMinRow >=
            // 0 marks.
            renderer.setBoxSelectActive(boxSelectMode.isNotEmpty() && boxMinRow >= 0)
            renderer.setBoxMinRow(boxMinRow)
            renderer.setBoxMaxRow(boxMaxRow)
            renderer.setBoxMinCol(boxMinCol)
            renderer.setBoxMaxCol(boxMaxCol)
            renderer.setBoxDragActive(boxDragMoving)
            renderer.setBoxDragOffRow(boxDragOffRow)
            renderer.setBoxDragOffCol(boxDragOffCol)
            renderer.setBoxDragIsRegion(dragGhostIsRegion)
            renderer.antsStrokeScale = antsStrokeScale
            renderer.antsDashScale = antsDashScale
            renderer.antsColorHex = antsColorHex
            renderer.antsMode = antsMode
            renderer.inactiveDimMode = inactiveDimMode
            renderer.dimBrightenColor = dimBrightenColor
            renderer.dimDarkenColor = dimDarkenColor
            renderer.dimBlackMaskColor = dimBlackMaskColor
            renderer.dimDoneColor = dimDoneColor
            renderer.antsPhase = antsPhase
            renderer.guideColor = guideColor
            renderer.guideThickness = guideThickness
            renderer.setGuideInterval(guideInterval)
            renderer.setGuideShiftCol(guideShiftCol)
            renderer.setGuideShiftRow(guideShiftRow)
            renderer.setGuideEveryLine(guideEveryLine)
            renderer.setGuideBoardSplit(guideBoardSplit)
            renderer.setGuideBoardWidth(guideBoardWidth)
            renderer.setGuideBoardHeight(guideBoardHeight)
            renderer.setGuideSolidWidth(guideSolidWidth)
            renderer.setGuideDashWidth(guideDashWidth)
            renderer.textLodThresholds = textLodThresholds
            renderer.textLodCellPx = textLodCellPx
            renderer.rulerSkipThresholds = rulerSkipThresholds
            renderer.rulerShowFirstLast = rulerShowFirstLast
            renderer.setHighResGridTextEnabled(highResGridTextEnabled)
            // The renderer also treats the centering animation as an active gesture.
            renderer.setGestureActive(isGestureActive || animating)
            renderer.rows = gridRows
            renderer.cols = gridCols
            renderer.contentWidth = ctW
            renderer.contentHeight = ctH
            renderer.highlightDoneMode = highlightDoneMode
            renderer.markDone = markDone
            renderer.showCodeText = showCodeText
            renderer.hideCodesEnabled = hideCodesEnabled
            renderer.countCellsMode = countCellsMode
            // Display density in pixels per dp, passed on every frame.
            renderer.setScreenScale(resources.displayMetrics.density)

            // A render is requested only when something changed, and the GL view renders only on
            // such requests.
            if (needsRender) {
                needsRender = false
                glView.requestRender()
                idleFrameCount = 0
            }

            // Ants need continuous phase updates, so the loop keeps running while the renderer
            // reports ants data.
            if (renderer.hasAntsData) {
                Choreographer.getInstance().postFrameCallback(this)
            } else {
                // After three idle frames the loop stops. requestRenderUpdate restarts it through
                // ensureChoreographer.
                idleFrameCount++
                if (idleFrameCount <= 3) {
                    Choreographer.getInstance().postFrameCallback(this)
                } else {
                    choreographerRunning = false
                }
            }
        }
    }

    /**
     * Frame time of the last ant step. Starting at 0 makes the first frame with moving ants step
     * at once.
     */
    private var lastAntsTimeNs = 0L

    /**
     * Builds the renderer and GL surface first, then wires the gesture detectors and starts the
     * frame loop. The renderer callbacks post to the main thread before emitting events or
     * touching the retry map.
     */
    init {
        renderer = GLGridRenderer()
        renderer.onTextRenderDiagnostic = { payload ->
            post { onTextRenderDiagnostic(payload) }
        }
        renderer.onTextRenderRetryRequested = { layer, delayMs ->
            post { scheduleTextRetry(layer, delayMs) }
        }
        glView = GLSurfaceView(context).apply {
            // Requests an OpenGL ES 3 context.
            setEGLContextClientVersion(3)
            setRenderer(renderer)
            renderMode = GLSurfaceView.RENDERMODE_WHEN_DIRTY
            preserveEGLContextOnPause = true
        }
        addView(glView, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        ))

        // 手势
        scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            // Span at pinch start, kept at least 1 so the ratio in onScale never divides by zero.
            private var initialSpan = 1f

            override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
                // Returning false refuses the pinch, so onScale and onScaleEnd are not called
                // while zoom is locked.
                if (zoomLocked) return false
                isGestureActive = true
                savedScale = viewportScale
                savedTranslateX = viewportTranslateX
                savedTranslateY = viewportTranslateY
                pinchFocalX = detector.focusX
                pinchFocalY = detector.focusY
                initialSpan = detector.currentSpan.coerceAtLeast(1f)
                return true
            }

            override fun onScale(detector: ScaleGestureDetector): Boolean {
                val focusX = detector.focusX
                val focusY = detector.focusY
                val (baseScale, baseTx, baseTy) = currentFitMetrics()
                val gridMetrics = currentGridCellMetrics()
                // Caps zoom so a cell grows to about 100 px on screen, kept between 8 and 30. For
                // example, a 30-unit cell at fit scale 0.4 is 12 px, giving a cap of 100 / 12 ≈
                // 8.3.
                val maxPreferredScale = if (gridMetrics != null && baseScale > 0f) {
                    val cellScreenSize = min(gridMetrics.cellWidth, gridMetrics.cellHeight) * baseScale
                    if (cellScreenSize > 0f) {
                        min(30f, max(8f, 100f / cellScreenSize))
                    } else {
                        30f
                    }
                } else {
                    30f
                }
                // Zoom follows the span relative to its start. A span doubling from 200 to 400
                // with savedScale 1.5 gives 3.0 before clamping.
                val rawScale = savedScale * (detector.currentSpan / initialSpan)
                val newScale = rawScale.coerceIn(0.75f, maxPreferredScale)

                // Maps the starting focal point back to content coordinates, using the transform
                // saved at pinch start.
                val effectiveScale = savedScale * baseScale
                val effectiveTx = savedTranslateX + savedScale * baseTx
                val effectiveTy = savedTranslateY + savedScale * baseTy
                val contentX = (pinchFocalX - effectiveTx) / effectiveScale
                val contentY = (pinchFocalY - effectiveTy) / effectiveScale

                viewportScale = newScale
                // Solves for the translation that puts that content point under the current focus
                // at the new scale, so the pinch zooms and pans with the fingers together.
                viewportTranslateX = focusX - newScale * (baseTx + baseScale * contentX)
                viewportTranslateY = focusY - newScale * (baseTy + baseScale * contentY)

                requestRenderUpdate()
                return true
            }

            override fun onScaleEnd(detector: ScaleGestureDetector) {
                // Pulls the content back within the 60 px margin once the fingers lift.
                bounceBack()
            }
        })

        gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            // Dispatches by priority: an active pickup drag first, then box mode, then an edit
            // tool, then plain panning. Any scroll cancels a pending long press. dx and dy are the
            // distance scrolled since the last event, so subtracting them moves content with the
            // finger.
            override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
                isGestureActive = true
                if (longPressPending) { longPressPending = false; removeCallbacks(longPressRunnable) }
                // While a picked-up selection is being dragged, only its offset changes and the
                // viewport stays put.
                if (boxDragMoving) {
                    if (e2.pointerCount < 2) {
                        val c = displayCellAtPoint(e2.x, e2.y)
                        if (c != null) {
                            boxDragOffRow = c.first - boxDragStartRow
                            boxDragOffCol = c.second - boxDragStartCol
                            requestRenderUpdate()
                        }
                    }
                    return true
                }
                // 框选模式：拖动调整框选区域
                if (boxSelectMode.isNotEmpty()) {
                    // 双指平移优先：两指时只平移画布，不拖动/拉伸框
                    if (e2.pointerCount >= 2 && !scaleDetector.isInProgress) {
                        viewportTranslateX -= dx
                        viewportTranslateY -= dy
                        requestRenderUpdate()
                    } else if (e2.pointerCount < 2) {
                        // A press inside a move box leaves the drag mode empty while it waits for
                        // a long press, so a single-finger scroll does nothing here.
                        if (boxDragMode.isEmpty()) return true
                        // The lookup clamps to the grid edges, so dragging past the border extends
                        // the box to the last row or column. A point in a board gap yields null
                        // and leaves the box as it was.
                        val cell = displayCellAtPoint(e2.x, e2.y) ?: return true
                        // The box spans from the anchor to the finger. For example, anchor (5,5)
                        // with the finger at (2,8) gives rows 2..5 and cols 5..8.
                        if (boxDragMode == "newbox") {
                            boxMinRow = minOf(boxAnchorRow, cell.first)
                            boxMaxRow = maxOf(boxAnchorRow, cell.first)
                            boxMinCol = minOf(boxAnchorCol, cell.second)
                            boxMaxCol = maxOf(boxAnchorCol, cell.second)
                            emitBoxSelect()
                            requestRenderUpdate()
                        } else if (boxDragMode == "corner") {
                            boxMinRow = minOf(boxFixedRow, cell.first)
                            boxMaxRow = maxOf(boxFixedRow, cell.first)
                            boxMinCol = minOf(boxFixedCol, cell.second)
                            boxMaxCol = maxOf(boxFixedCol, cell.second)
                            emitBoxSelect()
                            requestRenderUpdate()
                        }
                    }
                    return true
                }
                // 编辑模式：单指绘画，双指平移
                if (editTool.isNotEmpty() && editTool != "idle") {
                    // Checking isInProgress leaves translation to the scale listener during a
                    // pinch.
                    if (e2.pointerCount >= 2 && !scaleDetector.isInProgress) {
                        // 双指：让路绘画，平移视图
                        editPendingActive = false
                        if (strokeActiveNative) {
                            strokeActiveNative = false
                            onPaintStrokeEnd(emptyMap())
                        }
                        viewportTranslateX -= dx
                        viewportTranslateY -= dy
                        requestRenderUpdate()
                    } else if (e2.pointerCount < 2) {
                        // 单指：绘画（带 grace period）
                        if (!editPendingActive) {
                            // The first scroll only records a point. Nothing is painted until
                            // EDIT_GRACE_MS has passed.
                            editPendingX = e2.x
                            editPendingY = e2.y
                            editPendingTime = SystemClock.uptimeMillis()
                            editPendingActive = true
                        } else {
                            val elapsed = SystemClock.uptimeMillis() - editPendingTime
                            // For example, a point recorded at t=0 is painted by a scroll at t >=
                            // 80 ms: the stored start point first, then the current one.
                            if (elapsed >= EDIT_GRACE_MS) {
                                if (!strokeActiveNative) {
                                    strokeActiveNative = true
                                    onPaintStrokeStart(emptyMap())
                                }
                                // emit grace period start point (only once)
                                if (editPendingTime > 0) {
                                    // Emitted before the current point, so emitCellAtPoint can
                                    // fill the straight line between them.
                                    emitCellAtPoint(editPendingX, editPendingY)
                                    editPendingTime = 0L
                                }
                                emitCellAtPoint(e2.x, e2.y)
                            }
                        }
                    }
                    return true
                }

                // 普通模式：平移
                if (scaleDetector.isInProgress) return true
                viewportTranslateX -= dx
                viewportTranslateY -= dy
                requestRenderUpdate()
                return true
            }

            // Taps select cells only outside box mode and when no pickup is under way.
            // GestureDetector reports a tap only when the finger stayed within touch slop.
            override fun onSingleTapUp(e: MotionEvent): Boolean {
                // 框选模式下不触发 tap
                if (boxSelectMode.isNotEmpty()) return true
                if (boxDragMoving) return true
                handleTap(e.x, e.y)
                return true
            }
        })
        // Long presses are timed by longPressRunnable, and only over draggable areas.
        gestureDetector.setIsLongpressEnabled(false)

        // The loop is marked running before posting, so a render request in the same frame does
        // not post a second callback.
        choreographerRunning = true
        Choreographer.getInstance().postFrameCallback(choreographerCallback)
    }

    // ====== Touch handling ======

    // 居中动画状态
    private var animating = false
    private var animStartTimeNs = 0L
    private var animStartTx = 0f
    private var animStartTy = 0f
    private var animTargetTx = 0f
    private var animTargetTy = 0f
    /**
     * The centering animation lasts 300 ms.
     */
    private val animDurationNs = 300_000_000L

    /**
     * 将指定区域居中到画布（带动画），平移范围受 60px 留白限制。
     */
    private fun applyCenterOnRegion(minRow: Int, minCol: Int, maxRow: Int, maxCol: Int) {
        // Works in content units through the fit transform and changes only translation, keeping
        // the current viewportScale.
        val (ctW, ctH) = currentContentSize()
        val gridMetrics = currentGridCellMetrics() ?: return
        // Returns without animating while sizes or the grid are empty.
        if (ctW <= 0f || ctH <= 0f || gridCols <= 0 || gridRows <= 0 || width <= 0 || height <= 0) return
        val (baseScale, baseTx, baseTy) = currentFitMetrics()
        val vw = width.toFloat()
        val vh = height.toFloat()

        // maxRow and maxCol act as exclusive ends. For columns 4 to 8 the last centred column is
        // 7, and a region whose max equals its min still uses min.
        val endCol = maxOf(minCol, maxCol - 1)
        val endRow = maxOf(minRow, maxRow - 1)
        // The centre is the midpoint between the left edge of the first cell and the right edge of
        // the last, with board gaps included through cellStart.
        val regionCenterXContent =
            (cellStart(minCol, gridMetrics.cellWidth, guideBoardWidth, gridMetrics.boardSplitActive) +
             cellStart(endCol, gridMetrics.cellWidth, guideBoardWidth, gridMetrics.boardSplitActive) +
             gridMetrics.cellWidth) / 2f
        val regionCenterYContent =
            (cellStart(minRow, gridMetrics.cellHeight, guideBoardHeight, gridMetrics.boardSplitActive) +
             cellStart(endRow, gridMetrics.cellHeight, guideBoardHeight, gridMetrics.boardSplitActive) +
             gridMetrics.cellHeight) / 2f

        // Translation limits that keep at least 60 px of content inside the view on each side, the
        // same bounds bounceBack enforces.
        val minTx = 60f - (baseTx + baseScale * ctW) * viewportScale
        val maxTx = vw - 60f - baseTx * viewportScale
        val minTy = 60f - (baseTy + baseScale * ctH) * viewportScale
        val maxTy = vh - 60f - baseTy * viewportScale

        // 范围有效时把区域中心对准画布中心并夹紧，否则整体居中
        val fitTx = if (maxTx >= minTx) {
            (vw / 2f - (baseTx + baseScale * regionCenterXContent) * viewportScale).coerceIn(minTx, maxTx)
        } else {
            (vw - viewportScale * baseScale * ctW) / 2f - baseTx * viewportScale
        }
        // On both axes the limits cross only when the view size plus the scaled content size is
        // under 120 px. In that case the content is centred on the axis instead of clamped.
        val fitTy = if (maxTy >= minTy) {
            (vh / 2f - (baseTy + baseScale * regionCenterYContent) * viewportScale).coerceIn(minTy, maxTy)
        } else {
            (vh - viewportScale * baseScale * ctH) / 2f - baseTy * viewportScale
        }

        // The animation starts from the current translation. A new request replaces an unfinished
        // animation, starting from wherever it had reached.
        animStartTx = viewportTranslateX
        animStartTy = viewportTranslateY
        animTargetTx = fitTx
        animTargetTy = fitTy
        animStartTimeNs = System.nanoTime()
        animating = true
    }

    // ====== Coordinate mapping ======

    /** 命中测试框的角点，返回 "tl","tr","bl","br" 或 null */
    private fun boxCornerHit(x: Float, y: Float): String? {
        // Returns null when no box exists. The corners are computed in screen pixels from the
        // effective transform.
        if (boxMinRow < 0 || gridRows <= 0 || gridCols <= 0) return null
        val metrics = currentGridCellMetrics() ?: return null
        val (scale, tx, ty) = currentEffectiveTransform()

        val l = tx + cellStart(boxMinCol, metrics.cellWidth, guideBoardWidth, metrics.boardSplitActive) * scale
        val t = ty + cellStart(boxMinRow, metrics.cellHeight, guideBoardHeight, metrics.boardSplitActive) * scale
        // The right and bottom edges add one cell, so the box covers its max row and column
        // inclusively.
        val r = tx + (cellStart(boxMaxCol, metrics.cellWidth, guideBoardWidth, metrics.boardSplitActive) + metrics.cellWidth) * scale
        val b = ty + (cellStart(boxMaxRow, metrics.cellHeight, guideBoardHeight, metrics.boardSplitActive) + metrics.cellHeight) * scale

        // A corner counts as hit within 64 px on each axis. When corners overlap on a small box,
        // the order tl, tr, bl, br decides.
        fun near(px: Float, py: Float) = kotlin.math.abs(x - px) <= 64f && kotlin.math.abs(y - py) <= 64f
        return when {
            near(l, t) -> "tl"
            near(r, t) -> "tr"
            near(l, b) -> "bl"
            near(r, b) -> "br"
            else -> null
        }
    }

    /** 是否可以开始长按拖动选区/框 */
    private fun canStartLongPressDrag(x: Float, y: Float): Boolean {
        // The press must resolve to a cell. Clamping maps off-grid points to the nearest edge
        // cell.
        val cell = displayCellAtPoint(x, y) ?: return false
        // 框选模式：点在框内、且没有落在角点上才能拖动（角点由调整优先处理）
        if (boxSelectMode == "move" && boxMinRow >= 0) {
            if (boxCornerHit(x, y) != null) return false
            return cell.first in boxMinRow..boxMaxRow && cell.second in boxMinCol..boxMaxCol
        }
        // 普通模式：点在当前有效选区内
        if (boxSelectMode.isEmpty() && regionDragEnabled) {
            // A regionDragMinRow below 0 means there is no draggable region.
            return regionDragMinRow >= 0 &&
                cell.first in regionDragMinRow..regionDragMaxRow &&
                cell.second in regionDragMinCol..regionDragMaxCol
        }
        return false
    }

    /**
     * Runs 220 ms after touch-down if nothing cancelled it, and the flag check drops a callback
     * that arrives after cancellation. It records the start cell from the down point, zeroes the
     * offset and vibrates.
     */
    private fun fireLongPressDrag() {
        if (!longPressPending) return
        longPressPending = false
        val cell = displayCellAtPoint(lpDownX, lpDownY) ?: return
        // Outside box mode the ghost is the region selection. In box mode it is the box.
        dragGhostIsRegion = boxSelectMode.isEmpty()
        isGestureActive = true
        boxDragMoving = true
        // Clearing boxDragMode stops the box from resizing while the ghost moves.
        boxDragMode = ""
        boxDragStartRow = cell.first
        boxDragStartCol = cell.second
        boxDragOffRow = 0
        boxDragOffCol = 0
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        requestRenderUpdate()
    }

    /**
     * Reports inclusive display bounds, and fires on every change during a drag, not only at
     * release.
     */
    private fun emitBoxSelect() {
        onBoxSelectChange.invoke(mapOf(
            "minRow" to boxMinRow, "maxRow" to boxMaxRow,
            "minCol" to boxMinCol, "maxCol" to boxMaxCol
        ))
    }

    /**
     * Content is measured in units. In bead mode each cell and each board separator is 30 units
     * wide. Otherwise the image size is used, or the view size (at least 1) when no image size is
     * set. For example, 25 columns with board width 10 give (25 + 9) / 10 - 1 = 2 separators, so
     * the width is 27 * 30 = 810.
     */
    private fun currentContentSize(): Pair<Float, Float> {
        if (beadMode && gridRows > 0 && gridCols > 0) {
            var width = gridCols * 30f
            var height = gridRows * 30f
            if (guideVisible && guideBoardSplit && guideBoardWidth > 0 && guideBoardHeight > 0) {
                val horizontalSeparators = max(0, (gridCols + guideBoardWidth - 1) / guideBoardWidth - 1)
                val verticalSeparators = max(0, (gridRows + guideBoardHeight - 1) / guideBoardHeight - 1)
                width += horizontalSeparators * 30f
                height += verticalSeparators * 30f
            }
            return width to height
        }
        return if (imageWidth > 0f && imageHeight > 0f) {
            imageWidth to imageHeight
        } else {
            max(width.toFloat(), 1f) to max(height.toFloat(), 1f)
        }
    }

    /**
     * The same composition doFrame hands the renderer, so hit tests agree with what is drawn.
     */
    private fun currentEffectiveTransform(): Triple<Float, Float, Float> {
        val (scale, tx, ty) = currentFitMetrics()
        return Triple(
            viewportScale * scale,
            viewportTranslateX + viewportScale * tx,
            viewportTranslateY + viewportScale * ty
        )
    }

    /**
     * A uniform fit that letterboxes the content. For example, content of 600x300 in a 300x300
     * view gives scale 0.5 and offsets (0, 75).
     */
    private fun currentFitMetrics(): Triple<Float, Float, Float> {
        val (ctW, ctH) = currentContentSize()
        // Identity fallback used before layout or with empty content.
        if (width <= 0 || height <= 0 || ctW <= 0f || ctH <= 0f) return Triple(1f, 0f, 0f)

        val baseScale = min(width / ctW, height / ctH)
        val baseTx = (width - ctW * baseScale) / 2f
        val baseTy = (height - ctH * baseScale) / 2f
        return Triple(baseScale, baseTx, baseTy)
    }

    /**
     * Divides the content evenly among cells plus separator slots. For example, 25 columns with
     * board width 10 give (25 - 1) / 10 = 2 gaps, so 27 slots across.
     */
    private fun currentGridCellMetrics(): GridCellMetrics? {
        if (gridRows <= 0 || gridCols <= 0) return null
        val (ctW, ctH) = currentContentSize()
        if (ctW <= 0f || ctH <= 0f) return null
        val splitActive = guideVisible && guideBoardSplit && guideBoardWidth > 0 && guideBoardHeight > 0
        val horizontalGapCount = if (splitActive) max(0, (gridCols - 1) / guideBoardWidth) else 0
        val verticalGapCount = if (splitActive) max(0, (gridRows - 1) / guideBoardHeight) else 0
        val totalCols = gridCols + horizontalGapCount
        val totalRows = gridRows + verticalGapCount
        return GridCellMetrics(
            cellWidth = ctW / totalCols,
            cellHeight = ctH / totalRows,
            boardSplitActive = splitActive
        )
    }

    /**
     * Start of a cell along one axis, shifted by one slot for each board boundary before it. With
     * board size 10, index 12 starts at (12 + 1) * cellSize.
     */
    private fun cellStart(index: Int, cellSize: Float, boardAxisSize: Int, boardSplitActive: Boolean): Float {
        val extraStart = if (boardSplitActive) index / boardAxisSize else 0
        return (index + extraStart) * cellSize
    }

    private data class GridCellMetrics(
        val cellWidth: Float,
        val cellHeight: Float,
        val boardSplitActive: Boolean
    )

    /**
     * Maps a content coordinate to a real cell index along one axis. Slots repeat as boardAxisSize
     * cells plus one gap, so with board size 10, slot 10 is a gap (null) and slot 11 is cell 10.
     * With clamping, outside positions snap to the first or last slot; without it they return
     * null.
     */
    private fun hitTestAxis(localPos: Float, cellSize: Float, count: Int, boardAxisSize: Int, boardSplitActive: Boolean, clampToBounds: Boolean): Int? {
        if (cellSize <= 0f || count <= 0) return null
        val totalCount = count + if (boardSplitActive) max(0, (count - 1) / boardAxisSize) else 0
        val totalIndex = floor(localPos / cellSize).toInt()
        val resolvedIndex = if (clampToBounds) totalIndex.coerceIn(0, totalCount - 1) else {
            if (totalIndex !in 0 until totalCount) return null
            totalIndex
        }
        /**
         * Without a board split, the slot is the cell, clamped once more into range.
         */
        if (!boardSplitActive) return resolvedIndex.coerceIn(0, count - 1)
        val stride = boardAxisSize + 1
        val segment = resolvedIndex / stride
        val offset = resolvedIndex - segment * stride
        if (offset >= boardAxisSize) return null
        val realIndex = segment * boardAxisSize + offset
        /**
         * The last board may be partial, so indices past count are rejected.
         */
        return realIndex.takeIf { it in 0 until count }
    }

    /**
     * Inverts the effective transform into content units, then hit-tests each axis. Returns (row,
     * col) in display order, before mirroring.
     */
    private fun hitTestDisplayCellAtPoint(x: Float, y: Float, clampToBounds: Boolean): Pair<Int, Int>? {
        val metrics = currentGridCellMetrics() ?: return null
        val (scale, tx, ty) = currentEffectiveTransform()
        if (scale <= 0f) return null
        val ctX = (x - tx) / scale
        val ctY = (y - ty) / scale
        val col = hitTestAxis(ctX, metrics.cellWidth, gridCols, guideBoardWidth, metrics.boardSplitActive, clampToBounds) ?: return null
        val row = hitTestAxis(ctY, metrics.cellHeight, gridRows, guideBoardHeight, metrics.boardSplitActive, clampToBounds) ?: return null
        return row to col
    }

    /**
     * The clamped variant, used for dragging and box editing so fingers past the edge snap to the
     * border cell.
     */
    private fun displayCellAtPoint(x: Float, y: Float): Pair<Int, Int>? {
        return hitTestDisplayCellAtPoint(x, y, clampToBounds = true)
    }

    /**
     * Unclamped, so taps outside the grid or in board gaps emit nothing. The reported column is
     * mirrored when mirrorEnabled is set.
     */
    private fun handleTap(x: Float, y: Float) {
        val cell = hitTestDisplayCellAtPoint(x, y, clampToBounds = false) ?: return
        val emitRow = cell.first
        val emitCol = if (mirrorEnabled) gridCols - 1 - cell.second else cell.second
        onCellPress.invoke(mapOf("row" to emitRow, "col" to emitCol))
    }

    /**
     * Emits the cell under a paint point once per cell, mirrored when needed. Gaps left by fast
     * moves are filled with a Bresenham line of intermediate cells before the endpoint is emitted.
     */
    private fun emitCellAtPoint(x: Float, y: Float) {
        val cell = hitTestDisplayCellAtPoint(x, y, clampToBounds = false) ?: return
        val currentRow = cell.first
        val currentCol = cell.second

        // 提前镜像列号并用于去重和填补，避免重复处理
        val emitCol = if (mirrorEnabled) gridCols - 1 - currentCol else currentCol
        val currentEmitCell = Pair(currentRow, emitCol)

        // 去重：与上次发射相同则跳过
        if (lastDraggedCell == currentEmitCell) return

        // 快速滑动填补：Bresenham 直线填补（在镜像后的列坐标上进行）
        val last = lastDraggedCell
        // Filling is needed only when an axis moved by more than one cell. Adjacent cells need no
        // fill.
        if (last != null) {
            val dr = currentRow - last.first
            val dc = currentEmitCell.second - last.second
            if (kotlin.math.abs(dr) > 1 || kotlin.math.abs(dc) > 1) {
                var x0 = last.second
                var y0 = last.first
                val absDx = kotlin.math.abs(dc)
                val absDy = kotlin.math.abs(dr)
                val sx = if (dc > 0) 1 else -1
                val sy = if (dr > 0) 1 else -1
                // Integer Bresenham stepping. For example, from (row 0, col 0) to (row 1, col 3)
                // it emits (0,1) and (1,2) before the endpoint.
                var err = absDx - absDy
                while (true) {
                    val e2 = 2 * err
                    if (e2 > -absDy) { err -= absDy; x0 += sx }
                    if (e2 < absDx) { err += absDx; y0 += sy }
                    if (x0 == currentEmitCell.second && y0 == currentRow) break
                    // Intermediate cells outside the grid are skipped. The loop stops on reaching
                    // the endpoint, which is emitted below.
                    if (y0 in 0 until gridRows && x0 in 0 until gridCols)
                        onCellPress.invoke(mapOf("row" to y0, "col" to x0))
                }
            }
        }

        lastDraggedCell = currentEmitCell
        onCellPress.invoke(mapOf("row" to currentRow, "col" to emitCol))
    }

    // ====== Text retry ======

    private fun scheduleNextTextRetry() {
        // Only one retry runnable is pending at a time, aimed at the earliest deadline.
        removeCallbacks(textRetryRunnable)
        // Nothing is posted while detached. onAttachedToWindow schedules again from the stored
        // deadlines.
        if (!isAttachedToWindow) return
        val nextDeadline = textRetryDeadlines.values.minOrNull() ?: return
        postDelayed(textRetryRunnable, maxOf(0L, nextDeadline - SystemClock.uptimeMillis()))
    }

    private fun scheduleTextRetry(layer: String, delayMs: Long) {
        // Adds 100 ms to the requested delay, and a repeat request for the same layer replaces its
        // deadline.
        textRetryDeadlines[layer] = SystemClock.uptimeMillis() + delayMs + 100L
        scheduleNextTextRetry()
    }

    // ====== Image loading ======

    fun loadOriginalImage() {
        // An empty uri leaves the current bitmap in place.
        if (imageUri.isEmpty()) return

        // Any change to the uri or clip forces a reload. The same uri with a new clip width, for
        // example, gives a different key.
        val nextKey = buildString {
            append(imageUri)
            append('|')
            append(sourceClipX)
            append('|')
            append(sourceClipY)
            append('|')
            append(sourceClipWidth)
            append('|')
            append(sourceClipHeight)
        }
        if (nextKey == lastLoadedImageKey) return
        lastLoadedImageKey = nextKey

        // 异步加载图片（后台线程）
        Thread {
            try {
                val bitmap = if (imageUri.startsWith("file://") || imageUri.startsWith("/")) {
                    val path = if (imageUri.startsWith("file://")) imageUri.removePrefix("file://") else imageUri
                    BitmapFactory.decodeFile(path)
                } else {
                    // 其他 URI 按 URL 下载
                    val url = URL(imageUri)
                    url.openStream().use { BitmapFactory.decodeStream(it) }
                }
                // When decoding yields null, nothing is posted.
                val croppedBitmap = bitmap?.let(::cropBitmapToSourceClip)
                if (croppedBitmap != null) {
                    post {
                        // 加载期间 key 已变化：丢弃过期结果
                        if (nextKey != lastLoadedImageKey) {
                            if (!croppedBitmap.isRecycled) {
                                croppedBitmap.recycle()
                            }
                            return@post
                        }
                        // The renderer receives the cropped bitmap, and a frame is requested to
                        // draw it.
                        renderer.setOriginalBitmap(croppedBitmap)
                        requestRenderUpdate()
                    }
                }
            } catch (e: Exception) {
                // A failure is only printed. The key stays set, so the same uri and clip are not
                // retried until something changes the key.
                e.printStackTrace()
            }
        }.start()
    }

    /**
     * Clamps the clip rectangle into the bitmap. For example, a 100x80 bitmap with clip x=90 and
     * width 50 gives x=90 and width 10.
     */
    private fun cropBitmapToSourceClip(bitmap: Bitmap): Bitmap {
        if (sourceClipWidth <= 0f || sourceClipHeight <= 0f) return bitmap

        val sourceX = sourceClipX.toInt().coerceIn(0, maxOf(bitmap.width - 1, 0))
        val sourceY = sourceClipY.toInt().coerceIn(0, maxOf(bitmap.height - 1, 0))
        val sourceWidth = sourceClipWidth.toInt().coerceIn(1, bitmap.width - sourceX)
        val sourceHeight = sourceClipHeight.toInt().coerceIn(1, bitmap.height - sourceY)
        // A clip that covers the whole bitmap returns it without copying.
        if (sourceX == 0 && sourceY == 0 && sourceWidth == bitmap.width && sourceHeight == bitmap.height) {
            return bitmap
        }

        val croppedBitmap = Bitmap.createBitmap(bitmap, sourceX, sourceY, sourceWidth, sourceHeight)
        // The decoded bitmap is recycled once a distinct cropped copy exists.
        if (croppedBitmap !== bitmap && !bitmap.isRecycled) {
            bitmap.recycle()
        }
        return croppedBitmap
    }

    /**
     * Coalesces several prop changes made in one pass into a single load on the next main-loop
     * turn, after all of them are set.
     */
    fun scheduleImageReload() {
        if (imageReloadScheduled) return
        imageReloadScheduled = true
        post {
            imageReloadScheduled = false
            loadOriginalImage()
        }
    }

    /**
     * The running flag keeps repeated requests from posting the callback more than once.
     */
    private fun ensureChoreographer() {
        if (!choreographerRunning) {
            choreographerRunning = true
            Choreographer.getInstance().postFrameCallback(choreographerCallback)
        }
    }

    // ====== Lifecycle ======

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // onReady waits for a real size, because fit metrics and hit testing depend on width and
        // height.
        super.onLayout(changed, l, t, r, b)
        if (!didEmitReady && width > 0 && height > 0) {
            didEmitReady = true
            onReady.invoke(emptyMap<String, Any>())
        }
    }

    /**
     * Reschedules text retries stopped on detach and requests a redraw.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        scheduleNextTextRetry()
        requestRenderUpdate()
    }

    override fun onDetachedFromWindow() {
        // Stops the frame loop and the retry timer. A later requestRenderUpdate restarts the loop.
        choreographerRunning = false
        Choreographer.getInstance().removeFrameCallback(choreographerCallback)
        removeCallbacks(textRetryRunnable)
        super.onDetachedFromWindow()
    }

    /**
     * The central dirty mark used by gestures, setters and callbacks. It is cheap to call
     * repeatedly.
     */
    fun requestRenderUpdate() {
        needsRender = true
        idleFrameCount = 0
        ensureChoreographer()
    }

    // Data version changed externally
    fun onDataVersionChanged() {
        requestRenderUpdate()
    }

    /**
     * Clamps translation so at least 60 px of content stays visible on each side. Swapping min and
     * max keeps coerceIn valid when the limits cross. With a view width of 400, baseTx 0 and
     * scaled content width 800 at scale 1, tx must lie in [-740, 340].
     */
    fun bounceBack() {
        val vw = width.toFloat()
        val vh = height.toFloat()
        val (ctW, ctH) = currentContentSize()
        val (baseScale, baseTx, baseTy) = currentFitMetrics()
        val padding = 60f
        val minTx = padding - (baseTx + baseScale * ctW) * viewportScale
        val maxTx = vw - padding - baseTx * viewportScale
        val minTy = padding - (baseTy + baseScale * ctH) * viewportScale
        val maxTy = vh - padding - baseTy * viewportScale
        val minTxRange = minOf(minTx, maxTx)
        val maxTxRange = maxOf(minTx, maxTx)
        val minTyRange = minOf(minTy, maxTy)
        val maxTyRange = maxOf(minTy, maxTy)
        viewportTranslateX = viewportTranslateX.coerceIn(minTxRange, maxTxRange)
        viewportTranslateY = viewportTranslateY.coerceIn(minTyRange, maxTyRange)
        requestRenderUpdate()
    }

    /**
     * True while a box corner or a new box is being dragged, or while a selection is picked up.
     */
    fun isBoxInteracting(): Boolean = boxDragMode.isNotEmpty() || boxDragMoving

    /**
     * Handles down, pointer-down and move itself before the detectors see the event, then feeds
     * both detectors and cleans up on up or cancel. It always returns true, so the view receives
     * the whole touch sequence.
     */
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // 清除跨笔画的拖动状态
                lastDraggedCell = null
                editPendingActive = false
                // 框选角点拖拽检测
                if (boxSelectMode.isNotEmpty()) {
                    // In box mode, grabbing a corner takes priority over every other action.
                    val corner = if (boxMinRow >= 0) boxCornerHit(ev.x, ev.y) else null
                    if (corner != null) {
                        boxDragMode = "corner"
                        // The fixed corner is the one diagonally opposite the grabbed corner.
                        when (corner) {
                            "tl" -> { boxFixedRow = boxMaxRow; boxFixedCol = boxMaxCol }
                            "tr" -> { boxFixedRow = boxMaxRow; boxFixedCol = boxMinCol }
                            "bl" -> { boxFixedRow = boxMinRow; boxFixedCol = boxMaxCol }
                            "br" -> { boxFixedRow = boxMinRow; boxFixedCol = boxMinCol }
                        }
                    } else if (boxSelectMode == "move" && boxMinRow >= 0) {
                        // 点在框内且未命中角点？→ 长按时进入拖动，不在此处处理
                        // 只有拖动产生后才进入
                        val cell = displayCellAtPoint(ev.x, ev.y)
                        // A press inside a move box sets no drag mode, so scrolling does nothing
                        // until the long press picks the box up.
                        if (cell != null && cell.first in boxMinRow..boxMaxRow && cell.second in boxMinCol..boxMaxCol) {
                            // 框内点击：不拖动选区，等待长按
                            boxDragMode = ""
                        } else {
                            // 框外点击：新建框
                            // Outside the box, a one-cell box starts at the press and grows as the
                            // finger scrolls.
                            if (cell != null) {
                                boxDragMode = "newbox"
                                boxAnchorRow = cell.first
                                boxAnchorCol = cell.second
                                boxMinRow = cell.first; boxMaxRow = cell.first
                                boxMinCol = cell.second; boxMaxCol = cell.second
                                emitBoxSelect()
                                requestRenderUpdate()
                            }
                        }
                    } else {
                        // 框外点击 → 新建框选
                        val cell = displayCellAtPoint(ev.x, ev.y)
                        // In modes other than move, any press that misses a corner replaces the
                        // box with a new one.
                        if (cell != null) {
                            boxDragMode = "newbox"
                            boxAnchorRow = cell.first; boxAnchorCol = cell.second
                            boxMinRow = cell.first; boxMaxRow = cell.first
                            boxMinCol = cell.second; boxMaxCol = cell.second
                            emitBoxSelect()
                            requestRenderUpdate()
                        }
                    }
                }
                // 长按拖动：命中检测，220ms 后触发
                longPressPending = false
                removeCallbacks(longPressRunnable)
                if (canStartLongPressDrag(ev.x, ev.y)) {
                    lpDownX = ev.x
                    lpDownY = ev.y
                    longPressPending = true
                    postDelayed(longPressRunnable, LONG_PRESS_MS)
                }
                requestRenderUpdate()
            }
        }
        // 多指落下时，拒绝绘画权，立即清理
        if (ev.actionMasked == MotionEvent.ACTION_POINTER_DOWN) {
            // A second finger turns the touch into a pan or pinch, so painting ends and the long
            // press is cancelled.
            isGestureActive = true
            editPendingActive = false
            if (strokeActiveNative) {
                strokeActiveNative = false
                onPaintStrokeEnd(emptyMap())
            }
            longPressPending = false
            removeCallbacks(longPressRunnable)
        }
        // ACTION_MOVE：长按拖动中直接更新偏移
        if (ev.actionMasked == MotionEvent.ACTION_MOVE) {
            // A pickup drag is handled here and the event never reaches the detectors, so no pan
            // or pinch happens during a pickup.
            if (boxDragMoving && ev.pointerCount < 2) {
                val cell = displayCellAtPoint(ev.x, ev.y)
                if (cell != null) {
                    boxDragOffRow = cell.first - boxDragStartRow
                    boxDragOffCol = cell.second - boxDragStartCol
                    requestRenderUpdate()
                }
                return true
            }
            // 取消"尚未启动"的长按判定（移动过阈值即不是长按）
            if (longPressPending && (kotlin.math.abs(ev.x - lpDownX) + kotlin.math.abs(ev.y - lpDownY)) > touchSlopPx) {
                longPressPending = false
                removeCallbacks(longPressRunnable)
            }
        }
        // The scale detector runs first, so isInProgress is current when the scroll callback
        // checks it.
        scaleDetector.onTouchEvent(ev)
        gestureDetector.onTouchEvent(ev)
        // Up and cancel end strokes and drags in the same way.
        if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL) {
            isGestureActive = false
            // 单击笔画：瞬间补标记点
            if (editTool.isNotEmpty() && editTool != "idle" && editPendingActive && editPendingTime > 0) {
                if (!strokeActiveNative) {
                    strokeActiveNative = true
                    onPaintStrokeStart(emptyMap())
                }
                emitCellAtPoint(editPendingX, editPendingY)
            }
            if (strokeActiveNative) {
                strokeActiveNative = false
                onPaintStrokeEnd(emptyMap())
            }
            editPendingActive = false
            editPendingTime = 0L
            lastDraggedCell = null
            // 清理长按拖动状态；有偏移才回传
            boxDragMode = ""
            longPressPending = false
            removeCallbacks(longPressRunnable)
            // The drop is reported only if the ghost moved, with dr and dc counted in display
            // cells.
            if (boxDragMoving) {
                val dr = boxDragOffRow
                val dc = boxDragOffCol
                boxDragMoving = false
                boxDragOffRow = 0
                boxDragOffCol = 0
                if (dr != 0 || dc != 0) {
                    onSelectionDrop.invoke(mapOf("dr" to dr, "dc" to dc))
                }
                requestRenderUpdate()
            }
            // Every gesture end re-clamps the viewport.
            bounceBack()
        }
        return true
    }

    // ====== Props setters ======

    var imageWidth = 0f
    /**
     * Content size used outside bead mode. Both values must be positive to be used.
     */
    var imageHeight = 0f
    /**
     * Setting the uri alone does not load anything. loadOriginalImage or scheduleImageReload
     * starts the load.
     */
    var imageUri = ""
    /**
     * Passed to the renderer as is on every frame.
     */
    var guideThickness = "standard"
    var guideShiftCol = 0
    var guideShiftRow = 0
    var guideEveryLine = false
    var guideBoardSplit = false
    /**
     * Cells per board along columns and rows. When the split is active and both are above 0, a gap
     * slot follows each full board.
     */
    var guideBoardWidth = 0
    var guideBoardHeight = 0
    var guideSolidWidth = 0f
    var guideDashWidth = 0f
    var markDone = false
    var hideCodesEnabled = false
    var highResGridTextEnabled = false
    /**
     * Blocks pinch zoom only. Panning still works.
     */
    var zoomLocked = false

    /**
     * Empty or "idle" means no painting, so a single-finger scroll pans instead of emitting cells.
     */
    var editTool = ""
}
