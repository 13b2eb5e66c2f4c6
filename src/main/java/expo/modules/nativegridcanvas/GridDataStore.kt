package expo.modules.nativegridcanvas

import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

/**
 * Thread-safe data store shared between the writer side and the render side.
 * Every write and every clear runs under the write lock.
 *
 * Writers:
 *
 * **Full snapshot:**
 * - [updateSnapshot]              — writes grid + palette + active + done  → sets dirtyGrid
 *
 * **Incremental patches:**
 * - [patchCell]                   — single cell palette write → queues a [CellPatch] → sets dirtyPatch
 * - [patchCells]                  — batch of cell patches (Int array) → queues many [CellPatch] → sets dirtyPatch
 *
 * **Independent textures:**
 * - [updateCountMap]              — writes char count values  → sets dirtyCount
 * - [updateCodeStrings]           — writes display char strings → sets dirtyCodes
 * - [updateAntsBorder]            — writes ants file border   → sets dirtyAnts
 * - [updateRulerLabels]           — writes ruler label values  → sets dirtyRulerLabels
 * - [updateGuideOverlay]          — writes guide line segments → sets dirtyGuideOverlay
 * - [updateFocusOverlay]          — writes focus zone rects   → sets dirtyFocusOverlay
 * - [updateFocusZones]            — writes focus zone buffer → sets dirtyFocus
 *
 * **Versions:** each writer increments its own version counter, so readers can
 * compare against the last version they consumed.
 */
object GridDataStore {

    // ── Independent texture data ────────────────────────────────────────────
    var focusZonesBuffer: ShortArray = ShortArray(0); private set
    var focusOverlayRects: FloatArray = FloatArray(0); private set
    var codeStrings: Array<String> = emptyArray(); private set
    var countMap: ShortArray = ShortArray(0); private set
    var antsBorderMask: ByteArray = ByteArray(0); private set
    /** Bounds of the ants border data. */
    var antsBorderRows: Int = 0; private set
    var antsBorderCols: Int = 0; private set
    /** Multi-split board dimensions. */
    var boardSplitWidth: Int = 0; private set
    var boardSplitHeight: Int = 0; private set
    var boardSplitEnabled: Boolean = false; private set
    var rulerColLabels: IntArray = IntArray(0); private set
    var rulerRowLabels: IntArray = IntArray(0); private set
    var guideOverlaySegments: FloatArray = FloatArray(0); private set

    // ── Version counters ─────────────────────────────────────────────────────
    @Volatile var focusZonesVersion: Int = 0; private set
    @Volatile var focusOverlayVersion: Int = 0; private set
    @Volatile var codeStringsVersion: Int = 0; private set
    @Volatile var countMapVersion: Int = 0; private set
    @Volatile var antsBorderVersion: Int = 0; private set
    @Volatile var boardSplitVersion: Int = 0; private set
    @Volatile var rulerLabelsVersion: Int = 0; private set
    @Volatile var guideOverlayVersion: Int = 0; private set
    @Volatile var snapshotVersion: Int = 0; private set

    // ── Dirty flags ───────────────────────────────────────────────────────────
    @Volatile var dirtyFocus: Boolean = false; private set
    @Volatile var dirtyFocusOverlay: Boolean = false; private set
    @Volatile var dirtyCodes: Boolean = false; private set
    @Volatile var dirtyCount: Boolean = false; private set
    @Volatile var dirtyAnts: Boolean = false; private set
    @Volatile var dirtyRulerLabels: Boolean = false; private set
    @Volatile var dirtyGuideOverlay: Boolean = false; private set
    @Volatile var dirtyGrid: Boolean = false; private set

    // ── Incremental cell patches ────────────────────────────────────────────
    /**
     * Batched cell patches waiting to be drained.
     * Each entry is a single-channel (palette index) write at (row, col).
     * The write order is preserved.
     */
    data class CellPatch(val row: Int, val col: Int, val paletteIndex: Int)
    private val pendingPatches = mutableListOf<CellPatch>()
    @Volatile var dirtyPatch: Boolean = false; private set

    /**
     * Patch a single cell with a new palette index.
     * Queues the change for incremental upload.
     */
    fun patchCell(row: Int, col: Int, paletteIndex: Int) = lock.write {
        // Patches are kept in call order. A later patch to the same cell follows the earlier one,
        // so the last value queued wins when applied in order.
        pendingPatches.add(CellPatch(row, col, paletteIndex))
        dirtyPatch = true
    }

    /**
     * Batch-patch multiple cells at once.
     * [patches] is a flat array: [row0, col0, palId0, row1, col1, palId1, ...]
     */
    fun patchCells(patches: IntArray) = lock.write {
        var i = 0
        // Consumes whole triples only. A size of 7 yields two patches and ignores the seventh
        // value.
        while (i + 2 < patches.size) {
            pendingPatches.add(CellPatch(patches[i], patches[i + 1], patches[i + 2]))
            i += 3
        }
        // Set even when no triple was read, so a later drain may return an empty list.
        dirtyPatch = true
    }

    /** Drain all pending patches and clear the patch flag. */
    fun drainPatches(): List<CellPatch> = lock.write {
        // Copies the queue before clearing it, so the returned list stays unaffected by patches
        // queued after this drain.
        val list = pendingPatches.toList()
        pendingPatches.clear()
        dirtyPatch = false
        list
    }

    /**
     * Pending center region, in board coordinates.
     * Set by [setCenterRegion], consumed and cleared by [drainCenterRegion].
     */
    @Volatile var dirtyCenterRegion: Boolean = false; private set
    data class CenterRegion(val r0: Int, val c0: Int, val r1: Int, val c1: Int)

    private var pendingCenterRegion: CenterRegion? = null
    @Volatile var centerRegionVersion: Int = 0; private set

    /** Returns the pending region and clears it. Returns null if none is pending. */
    fun drainCenterRegion(): CenterRegion? = lock.write {
        // Returns the region held before the reset. Only the most recent region from
        // setCenterRegion is kept, because each call replaces the previous one.
        pendingCenterRegion.also {
            pendingCenterRegion = null
            dirtyCenterRegion = false
        }
    }

    /**
     * Mark a rectangular region of the center-pane board as dirty so the
     * corresponding rect can be re-uploaded as a whole.
     */
    fun setCenterRegion(r0: Int, c0: Int, r1: Int, c1: Int) = lock.write {
        // Overwrites any region not yet drained rather than merging with it.
        pendingCenterRegion = CenterRegion(r0, c0, r1, c1)
        centerRegionVersion++
        dirtyCenterRegion = true
    }

    // ── Full snapshot data ──────────────────────────────────────────────────
    var gridSnapshot: ShortArray = ShortArray(0); private set
    var palette: IntArray = IntArray(0); private set
    var activeMask: ByteArray = ByteArray(0); private set
    var doneMask: ByteArray = ByteArray(0); private set
    var rows: Int = 0; private set
    var cols: Int = 0; private set

    /**
     * Plain fields are guarded by this lock. Only the flags and versions are volatile.
     */
    private val lock = ReentrantReadWriteLock()

    /** Runs [block] under the read lock, so everything it reads belongs to one write. */
    fun <T> read(block: (GridDataStore) -> T): T = lock.read { block(this) }

    // ── Thread-safe writers ─────────────────────────────────────────────────

    /**
     * Writes the full grid snapshot under the write lock and sets the grid dirty flag.
     */
    fun updateSnapshot(
        gridSnapshot: ShortArray,
        palette: IntArray,
        activeMask: ByteArray,
        doneMask: ByteArray,
        rows: Int,
        cols: Int,
    ) = lock.write {
        // All six fields change inside one write-lock section. A caller holding the read lock sees
        // either the old snapshot or the new one as a whole.
        GridDataStore.gridSnapshot = gridSnapshot
        GridDataStore.palette = palette
        GridDataStore.activeMask = activeMask
        GridDataStore.doneMask = doneMask
        GridDataStore.rows = rows
        GridDataStore.cols = cols
        // Version counters wrap past Int.MAX_VALUE, so readers should compare them for inequality,
        // not ordering.
        snapshotVersion++
        dirtyGrid = true
    }

    /**
     * Stores the guide line segments as a flat float array and sets the guide dirty flag.
     */
    fun updateGuideOverlay(segments: FloatArray) = lock.write {
        // The array reference is stored as given, not copied. Later changes the caller makes to it
        // are visible to readers.
        guideOverlaySegments = segments
        guideOverlayVersion++
        dirtyGuideOverlay = true
    }

    /** Stores the focus-zone buffer. */
    fun updateFocusZones(zonesBuffer: ShortArray) = lock.write {
        focusZonesBuffer = zonesBuffer
        focusZonesVersion++
        dirtyFocus = true
    }

    /** Stores the focus overlay rectangles. */
    fun updateFocusOverlay(rects: FloatArray) = lock.write {
        focusOverlayRects = rects
        focusOverlayVersion++
        dirtyFocusOverlay = true
    }

    /** Stores the code strings. */
    fun updateCodeStrings(codes: Array<String>) = lock.write {
        codeStrings = codes
        codeStringsVersion++
        dirtyCodes = true
    }

    /** Stores the char count map and its dimensions. */
    fun updateCountMap(map: ShortArray, rows: Int, cols: Int) = lock.write {
        countMap = map
        // The count map keeps its own dimensions, separate from the snapshot rows and cols.
        countMapRows = rows
        countMapCols = cols
        countMapVersion++
        dirtyCount = true
    }

    /** Stores the ants-file border edge mask and its dimensions. */
    fun updateAntsBorder(edgeMask: ByteArray, rows: Int, cols: Int) = lock.write {
        antsBorderMask = edgeMask
        // The border mask likewise carries its own bounds rather than reusing the snapshot size.
        antsBorderRows = rows
        antsBorderCols = cols
        antsBorderVersion++
        dirtyAnts = true
    }

    /** Stores the multi-split state and dimensions. */
    fun updateBoardSplit(split: Boolean, width: Int, height: Int) {
        // No dirty flag is set for the split state, so readers detect changes only by comparing
        // boardSplitVersion.
        lock.write {
            boardSplitEnabled = split
            boardSplitWidth = width
            boardSplitHeight = height
            boardSplitVersion++
        }
    }

    /** Stores the ruler label values. */
    fun updateRulerLabels(colLabels: IntArray, rowLabels: IntArray) = lock.write {
        rulerColLabels = colLabels
        rulerRowLabels = rowLabels
        rulerLabelsVersion++
        dirtyRulerLabels = true
    }

    var countMapRows: Int = 0; private set
    var countMapCols: Int = 0; private set

    /**
     * A write that lands between a reader's consume and this clear still bumps its version
     * counter, which lets a reader notice it.
     */
    fun clearDirtyGrid() = lock.write { dirtyGrid = false }

    fun clearDirtyFocus() = lock.write { dirtyFocus = false }

    fun clearDirtyCodes() = lock.write { dirtyCodes = false }

    fun clearDirtyCount() = lock.write { dirtyCount = false }

    fun clearDirtyAnts() = lock.write { dirtyAnts = false }

    fun clearDirtyRulerLabels() = lock.write { dirtyRulerLabels = false }

    fun clearDirtyGuideOverlay() = lock.write { dirtyGuideOverlay = false }

    fun clearDirtyFocusOverlay() = lock.write { dirtyFocusOverlay = false }
}
