package expo.modules.buildlivestatus

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import kotlin.math.roundToInt

/**
 * Floating panel that renders a BuildLiveDisplay and forwards taps and header drags to callbacks.
 * The only mutable state is the accent color and the drag gesture.
 */
internal class BuildLiveStatusOverlayView(
  context: Context,
  private val callbacks: BuildLiveStatusOverlayCallbacks
) : LinearLayout(context) {
  private val currentDot = View(context)
  private val currentCode = text(18f, Color.WHITE, bold = true)
  private val progressPercent = text(18f, Color.WHITE, bold = true, mono = true)
  private val closeButton = text(21f, SECONDARY_TEXT)
  private val currentCount = text(12f, SECONDARY_TEXT, mono = true)
  private val batchPosition = text(12f, SECONDARY_TEXT, mono = true)
  private val progressBar = ProgressBar(
    context,
    null,
    android.R.attr.progressBarStyleHorizontal
  ).apply {
    // The bar runs on a 0..1000 scale, and update() fills it as percent × 10.
    max = 1000
    progress = 0
    progressBackgroundTintList = ColorStateList.valueOf(PROGRESS_TRACK)
  }
  private val upcomingRow = LinearLayout(context).apply {
    orientation = HORIZONTAL
    gravity = Gravity.CENTER_VERTICAL
  }
  private val previousButton = actionButton("‹  上一个")
  private val completeButton = actionButton("✓  标记完成")
  private val nextButton = actionButton("下一个  ›")

  private var accentColor = DEFAULT_ACCENT
  private var dragDownRawX = 0f
  private var dragDownRawY = 0f
  private var dragging = false

  init {
    orientation = VERTICAL
    setPadding(dp(16), dp(13), dp(16), dp(14))
    elevation = dp(8).toFloat()
    updatePanelBackground()

    addView(
      LinearLayout(context).apply {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        addView(
          currentDot,
          LayoutParams(dp(14), dp(14)).apply { marginEnd = dp(7) }
        )
        addView(
          currentCode,
          LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        )
        addView(
          View(context),
          LayoutParams(0, 1, 1f)
        )
        addView(
          progressPercent,
          LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        )
        closeButton.text = "×"
        closeButton.gravity = Gravity.CENTER
        closeButton.contentDescription = "关闭桌面灵动岛"
        closeButton.isClickable = true
        closeButton.isFocusable = true
        closeButton.setOnClickListener { callbacks.onClose() }
        addView(
          closeButton,
          LayoutParams(dp(32), dp(32)).apply { marginStart = dp(6) }
        )
        // Only the header row drags the panel. Touches on the other rows never reach
        // handleDragTouch.
        setOnTouchListener { _, event -> handleDragTouch(event) }
      },
      LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
    )

    addView(
      LinearLayout(context).apply {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        addView(
          currentCount,
          LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        )
        addView(View(context), LayoutParams(0, 1, 1f))
        addView(
          batchPosition,
          LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        )
      },
      LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
        topMargin = dp(2)
      }
    )

    addView(
      progressBar,
      LayoutParams(LayoutParams.MATCH_PARENT, dp(4)).apply {
        topMargin = dp(9)
      }
    )

    addView(
      LinearLayout(context).apply {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        addView(
          text(12f, SECONDARY_TEXT, mono = false).apply { text = "后续色号" },
          LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            marginEnd = dp(9)
          }
        )
        addView(
          HorizontalScrollView(context).apply {
            isHorizontalScrollBarEnabled = false
            overScrollMode = OVER_SCROLL_NEVER
            addView(
              upcomingRow,
              FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
              )
            )
          },
          LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
        )
      },
      LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
        topMargin = dp(10)
      }
    )

    addView(
      LinearLayout(context).apply {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        addView(
          previousButton,
          LayoutParams(0, dp(38), 1f)
        )
        addView(
          completeButton,
          LayoutParams(0, dp(38), 1.25f).apply {
            marginStart = dp(9)
            marginEnd = dp(9)
          }
        )
        addView(
          nextButton,
          LayoutParams(0, dp(38), 1f)
        )
      },
      LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
        topMargin = dp(13)
      }
    )

    previousButton.setOnClickListener { callbacks.onPrevious() }
    completeButton.setOnClickListener { callbacks.onComplete() }
    nextButton.setOnClickListener { callbacks.onNext() }
  }

  /**
   * Called for a tap on the header so accessibility click handling still runs. It always reports
   * the click as handled.
   */
  override fun performClick(): Boolean {
    super.performClick()
    return true
  }

  fun update(display: BuildLiveDisplay) {
    // The accent is parsed first because the panel border, the dot fallback, the upcoming counts
    // and the button styles below all read accentColor.
    accentColor = parseColor(display.accentHex, DEFAULT_ACCENT)
    updatePanelBackground()

    val current = display.current
    val firstCode = current?.codes?.firstOrNull()
    currentDot.background = circle(parseColor(firstCode?.hex, accentColor))
    currentCode.text = formatCode(current)
    currentCount.text = "${current?.count ?: 0}颗"
    batchPosition.text = "${display.batchIndex}/${display.batchTotal}"
    progressPercent.text = "${display.progressPercent}%"

    progressBar.progressTintList = ColorStateList.valueOf(accentColor)
    // The percent is clamped to 0..100 before scaling, for example 57 → 570 of 1000 and 130 →
    // 1000. The text above still shows the unclamped value.
    progressBar.progress = display.progressPercent.coerceIn(0, 100) * 10
    renderUpcoming(display.upcoming)

    // Once the display is completed, every action is disabled. Complete also needs a current batch
    // that isn't done.
    styleActionButton(previousButton, prominent = false, enabled = !display.completed)
    styleActionButton(
      completeButton,
      prominent = true,
      enabled = current != null && !current.done && !display.completed
    )
    styleActionButton(nextButton, prominent = false, enabled = !display.completed)
  }

  /**
   * Rebuilds the row from scratch on every update. An empty list shows a single dash instead of
   * leaving the row blank.
   */
  private fun renderUpcoming(batches: List<BuildLiveBatch>) {
    upcomingRow.removeAllViews()
    if (batches.isEmpty()) {
      upcomingRow.addView(
        text(12f, SECONDARY_TEXT, mono = false).apply { text = "—" }
      )
      return
    }

    batches.forEachIndexed { index, batch ->
      val item = LinearLayout(context).apply {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        addView(
          View(context).apply {
            background = circle(parseColor(batch.codes?.firstOrNull()?.hex, DEFAULT_CODE))
          },
          LayoutParams(dp(9), dp(9)).apply { marginEnd = dp(4) }
        )
        addView(
          text(12f, Color.WHITE, bold = true, mono = false).apply {
            text = formatCode(batch)
          }
        )
        addView(
          text(11f, accentColor, mono = true).apply {
            text = batch.count.toString()
            setPadding(dp(4), 0, 0, 0)
          }
        )
      }
      upcomingRow.addView(
        item,
        LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
          // The margin goes only between items, so the first item sits flush with the label.
          if (index > 0) marginStart = dp(10)
        }
      )
    }
  }

  /**
   * Deltas are measured in raw screen coordinates from the down point, so onDrag gets the total
   * offset, not a per-move step. Screen coordinates are also unaffected by the panel moving under
   * the finger.
   */
  private fun handleDragTouch(event: MotionEvent): Boolean {
    return when (event.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        dragDownRawX = event.rawX
        dragDownRawY = event.rawY
        dragging = false
        callbacks.onDragStart()
        true
      }
      MotionEvent.ACTION_MOVE -> {
        val deltaX = (event.rawX - dragDownRawX).roundToInt()
        val deltaY = (event.rawY - dragDownRawY).roundToInt()
        // Only start dragging once the finger has moved past a small threshold.
        if (!dragging && (kotlin.math.abs(deltaX) > dp(4) || kotlin.math.abs(deltaY) > dp(4))) {
          dragging = true
        }
        if (dragging) {
          callbacks.onDrag(deltaX, deltaY)
        }
        true
      }
      // A release that never crossed the threshold counts as a tap and opens. onDragEnd still
      // fires first in both cases.
      MotionEvent.ACTION_UP -> {
        val didDrag = dragging
        callbacks.onDragEnd()
        dragging = false
        if (!didDrag) {
          callbacks.onOpen()
          performClick()
        }
        true
      }
      // A cancelled gesture ends the drag but never opens.
      MotionEvent.ACTION_CANCEL -> {
        callbacks.onDragEnd()
        dragging = false
        true
      }
      else -> false
    }
  }

  private fun styleActionButton(
    button: TextView,
    prominent: Boolean,
    enabled: Boolean
  ) {
    button.isEnabled = enabled
    // Disabled buttons are only dimmed, and they keep the same colors.
    button.alpha = if (enabled) 1f else 0.42f
    val fill = if (prominent) accentColor else ACTION_FILL
    button.setTextColor(if (prominent) foregroundFor(accentColor) else Color.WHITE)
    button.background = rounded(
      fill = fill,
      radius = dp(9).toFloat(),
      stroke = accentColor,
      strokeWidth = dp(1)
    )
  }

  private fun updatePanelBackground() {
    background = rounded(
      fill = PANEL_BACKGROUND,
      radius = dp(24).toFloat(),
      stroke = accentColor,
      strokeWidth = dp(1)
    )
  }

  private fun actionButton(label: String): TextView {
    return text(12f, Color.WHITE, bold = true, mono = false).apply {
      text = label
      gravity = Gravity.CENTER
      isClickable = true
      isFocusable = true
      minWidth = 0
    }
  }

  private fun text(
    sizeSp: Float,
    color: Int,
    bold: Boolean = false,
    mono: Boolean = false
  ): TextView {
    return TextView(context).apply {
      textSize = sizeSp
      setTextColor(color)
      // Font padding is dropped so the row heights follow the dp sizes set here.
      includeFontPadding = false
      typeface = when {
        mono && bold -> Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        mono -> Typeface.MONOSPACE
        bold -> Typeface.DEFAULT_BOLD
        else -> Typeface.DEFAULT
      }
    }
  }

  /**
   * A null batch or an empty code list yields the fixed placeholder. With 3 codes whose first is
   * "X", this returns "X+2".
   */
  private fun formatCode(batch: BuildLiveBatch?): String {
    val first = batch?.codes?.firstOrNull() ?: return "开拼"
    val codes = batch.codes
    return if (codes.size > 1) "${first.code}+${codes.size - 1}" else first.code
  }

  private fun circle(fill: Int): GradientDrawable {
    return GradientDrawable().apply {
      shape = GradientDrawable.OVAL
      setColor(fill)
      setStroke(dp(1), COLOR_DOT_STROKE)
    }
  }

  private fun rounded(
    fill: Int,
    radius: Float,
    stroke: Int? = null,
    strokeWidth: Int = 0
  ): GradientDrawable {
    return GradientDrawable().apply {
      shape = GradientDrawable.RECTANGLE
      setColor(fill)
      cornerRadius = radius
      // A border is drawn only when a color is given and the width is positive.
      if (stroke != null && strokeWidth > 0) {
        setStroke(strokeWidth, stroke)
      }
    }
  }

  private fun parseColor(raw: String?, fallback: Int): Int {
    return try {
      // Null or blank input uses the fallback. Color.parseColor throws IllegalArgumentException on
      // unrecognized formats, and that also falls back.
      if (raw.isNullOrBlank()) fallback else Color.parseColor(raw)
    } catch (_: IllegalArgumentException) {
      fallback
    }
  }

  /**
   * Weighted luminance decides the text color. For the default accent (99,82,232), 29.6+48.1+26.4
   * = 104.2, and 104.2/255 ≈ 0.41, which gives white. Only backgrounds above 0.62 get black.
   */
  private fun foregroundFor(background: Int): Int {
    val luminance = (
      0.299 * Color.red(background) +
        0.587 * Color.green(background) +
        0.114 * Color.blue(background)
      ) / 255.0
    return if (luminance > 0.62) Color.BLACK else Color.WHITE
  }

  private fun dp(value: Int): Int {
    // Rounds to the nearest pixel, so at density 2.75, dp(9) = 24.75 → 25.
    return (value * resources.displayMetrics.density).roundToInt()
  }

  companion object {
    private val PANEL_BACKGROUND = Color.rgb(8, 8, 10)
    private val ACTION_FILL = Color.rgb(30, 30, 34)
    private val PROGRESS_TRACK = Color.rgb(58, 58, 64)
    private val SECONDARY_TEXT = Color.rgb(174, 174, 182)
    private val COLOR_DOT_STROKE = Color.argb(90, 255, 255, 255)
    private val DEFAULT_ACCENT = Color.rgb(99, 82, 232)
    private val DEFAULT_CODE = Color.rgb(153, 153, 153)
  }
}
