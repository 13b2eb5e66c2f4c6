package expo.modules.nativegridcanvas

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
