/*
 * Keeps one build session as JSON in private SharedPreferences. It merges incoming copies by
 * revision and applies notification actions that move between or complete batches. Each public
 * entry point loads the stored object, which is ignored unless its sessionId matches, then saves
 * it, refreshes the notification through display and publishes an event. The synchronized public
 * methods share this object's monitor, so a sync and an action cannot interleave their
 * load-modify-save steps.
 */
package expo.modules.buildlivestatus

import android.content.Context
import android.content.SharedPreferences
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

object BuildLiveStatusStore {
  private const val PREFS_NAME = "build-live-status"
  /**
   * One key holds the only stored session, so saving any session replaces whichever one was there.
   */
  private const val SESSION_KEY = "active-session-v1"

  @Synchronized
  fun sync(context: Context, incomingJson: String): String? {
    val incoming = parse(incomingJson) ?: return null
    val sessionId = incoming.optString("sessionId")
    // Input that fails to parse or has no sessionId is rejected without touching storage.
    if (sessionId.isEmpty()) return null

    val current = load(context, sessionId)
    // The stored copy wins only when its revision is strictly newer; on a tie the incoming object
    // replaces it, so stored 5 against incoming 5 keeps the incoming one.
    val next = if (current != null && current.optLong("revision") > incoming.optLong("revision")) {
      current
    } else {
      incoming
    }

    // Even when the stored copy wins, it is saved and published again, so the caller receives the
    // state that was kept.
    save(context, next)
    refreshNotification(context, next)
    val nextJson = next.toString()
    BuildLiveStatusEventHub.publish(BuildLiveStatusEvent.SessionChanged(nextJson, false))
    return nextJson
  }

  @Synchronized
  fun consume(context: Context, sessionId: String): String? {
    return load(context, sessionId)?.toString()
  }

  @Synchronized
  fun applyAction(context: Context, sessionId: String, action: String): String? {
    val session = load(context, sessionId) ?: return null
    if (!mutate(session, action)) return null

    // The new revision is the current time in milliseconds, but never below the old revision plus
    // one, so it always increases even if the clock is behind; a stored revision of 2000 with a
    // clock of 1500 gives 2001.
    val nextRevision = System.currentTimeMillis().coerceAtLeast(session.optLong("revision") + 1)
    session.put("revision", nextRevision)
    save(context, session)
    refreshNotification(context, session)
    val sessionJson = session.toString()
    // The change event is published here only when the background dispatch returns false.
    if (!BuildLiveStatusBackgroundTaskService.dispatch(context, sessionJson, nextRevision)) {
      BuildLiveStatusEventHub.publish(BuildLiveStatusEvent.SessionChanged(sessionJson, true))
    }
    return sessionJson
  }

  @Synchronized
  fun displayForSession(context: Context, sessionId: String): BuildLiveDisplay? {
    return load(context, sessionId)?.let(::display)
  }

  @Synchronized
  fun end(context: Context, sessionId: String) {
    // Ending an id that is not the stored session leaves storage, the notification and overlay
    // state untouched.
    if (load(context, sessionId) == null) return
    prefs(context).edit().remove(SESSION_KEY).apply()
    BuildLiveStatusNotifier.cancel(context)
    BuildLiveStatusOverlayPrefs.clearDismissal(context, sessionId)
    BuildLiveStatusEventHub.publish(BuildLiveStatusEvent.SessionEnded(sessionId))
  }

  fun display(session: JSONObject): BuildLiveDisplay {
    val boards = session.optJSONArray("boards") ?: JSONArray()
    val activeBoardIndex = session.optInt("activeBoardIndex")
    val allBoards = (0 until boards.length()).mapNotNull { boards.optJSONObject(it) }
    // activeBoardIndex is matched against each board's own boardIndex field, not against its array
    // position.
    val activeBoard = allBoards.firstOrNull { it.optInt("boardIndex") == activeBoardIndex }
    val batches = activeBoard?.optJSONArray("batches") ?: JSONArray()
    val allBatches = (0 until batches.length()).mapNotNull { batches.optJSONObject(it)?.toDisplayBatch() }
    val currentId = activeBoard?.nullableString("currentBatchId")
    // A missing or unmatched currentBatchId falls back to the first batch.
    val currentIndex = allBatches.indexOfFirst { it.id == currentId }.takeIf { it >= 0 } ?: 0
    val current = allBatches.getOrNull(currentIndex)
    // next wraps from the last batch to the first, while upcoming stops at the end and holds at
    // most eight batches.
    val next = if (allBatches.size > 1) allBatches[(currentIndex + 1) % allBatches.size] else null
    val upcoming = allBatches.drop(currentIndex + 1).take(8)
    val allBoardBatches = (0 until boards.length()).flatMap { index ->
      val boardBatches = boards.optJSONObject(index)?.optJSONArray("batches") ?: JSONArray()
      (0 until boardBatches.length()).mapNotNull { boardBatches.optJSONObject(it)?.toDisplayBatch() }
    }
    // Progress covers every board and is weighted by each batch's count; done batches counting 3
    // out of a total of 4 give 75.
    val totalCount = allBoardBatches.sumOf { it.count }
    val completedCount = allBoardBatches.filter { it.done }.sumOf { it.count }
    val percent = if (totalCount > 0) ((completedCount.toDouble() / totalCount.toDouble()) * 100).roundToInt() else 0
    // completed needs at least one batch, so a session with no batches is never treated as
    // finished.
    val completed = allBoardBatches.isNotEmpty() && allBoardBatches.all { it.done }

    return BuildLiveDisplay(
      sessionId = session.optString("sessionId"),
      deepLinkUrl = session.optString("deepLinkUrl"),
      accentHex = session.optString("accentHex", "#6352E8"),
      progressPercent = percent.coerceIn(0, 100),
      batchIndex = if (current == null) 0 else currentIndex + 1,
      batchTotal = allBatches.size,
      current = current,
      next = next,
      upcoming = upcoming,
      completed = completed
    )
  }

  private fun mutate(session: JSONObject, action: String): Boolean {
    val boards = session.optJSONArray("boards") ?: return false
    val activeBoardIndex = session.optInt("activeBoardIndex")
    // This is the array position of the board whose boardIndex field equals activeBoardIndex, and
    // later writes go to that entry.
    val boardIndex = (0 until boards.length()).firstOrNull {
      boards.optJSONObject(it)?.optInt("boardIndex") == activeBoardIndex
    } ?: return false
    val board = boards.optJSONObject(boardIndex) ?: return false
    val batches = board.optJSONArray("batches") ?: return false
    if (batches.length() == 0) return false

    val currentBatchId = board.nullableString("currentBatchId")
    val currentIndex = (0 until batches.length()).firstOrNull {
      batches.optJSONObject(it)?.optString("id") == currentBatchId
    } ?: 0

    when (action) {
      ACTION_PREVIOUS, ACTION_NEXT -> {
        val delta = if (action == ACTION_NEXT) 1 else -1
        // Adding the length before the modulo keeps the result non-negative, so PREVIOUS from the
        // first of three batches moves to index 2.
        val nextIndex = (currentIndex + delta + batches.length()) % batches.length()
        board.put("currentBatchId", batches.getJSONObject(nextIndex).optString("id"))
        return true
      }
      ACTION_COMPLETE -> {
        val current = batches.getJSONObject(currentIndex)
        // Completing a batch that is already done returns false, so no revision bump, save or
        // event follows.
        if (current.optBoolean("done")) return false
        current.put("done", true)
        val nextIndex = nextPendingBatchIndex(batches, currentIndex)
        if (nextIndex != null) {
          board.put("currentBatchId", batches.getJSONObject(nextIndex).optString("id"))
          board.put("done", false)
        } else {
          board.put("done", true)
          // Once the active board has no pending batch left, it is marked done and activation
          // passes to the next board that still has pending work.
          moveToNextPendingBoard(session, boards, boardIndex)
        }
        return true
      }
    }

    // Unknown action strings leave the session unchanged.
    return false
  }

  private fun moveToNextPendingBoard(session: JSONObject, boards: JSONArray, currentBoardArrayIndex: Int) {
    // Offsets run through the whole length, so the scan wraps past the end and reaches the current
    // board last, when it has no pending batch; if no board has pending work, activeBoardIndex
    // stays as it was.
    for (offset in 1..boards.length()) {
      val nextBoard = boards.getJSONObject((currentBoardArrayIndex + offset) % boards.length())
      val nextBatches = nextBoard.optJSONArray("batches") ?: continue
      val firstPendingIndex = (0 until nextBatches.length()).firstOrNull {
        !nextBatches.getJSONObject(it).optBoolean("done")
      } ?: continue

      nextBoard.put("done", false)
      nextBoard.put("currentBatchId", nextBatches.getJSONObject(firstPendingIndex).optString("id"))
      session.put("activeBoardIndex", nextBoard.optInt("boardIndex"))
      return
    }
  }

  private fun nextPendingBatchIndex(batches: JSONArray, currentIndex: Int): Int? {
    // The scan starts after currentIndex and wraps, reaching currentIndex itself last, which was
    // just marked done and so is skipped.
    for (offset in 1..batches.length()) {
      val index = (currentIndex + offset) % batches.length()
      if (!batches.getJSONObject(index).optBoolean("done")) return index
    }

    return null
  }

  private fun prefs(context: Context): SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

  private fun load(context: Context, sessionId: String): JSONObject? {
    val json = prefs(context).getString(SESSION_KEY, null) ?: return null
    val session = parse(json) ?: return null
    return session.takeIf { it.optString("sessionId") == sessionId }
  }

  private fun save(context: Context, session: JSONObject) {
    prefs(context).edit().putString(SESSION_KEY, session.toString()).apply()
  }

  private fun parse(json: String): JSONObject? = runCatching { JSONObject(json) }.getOrNull()

  private fun refreshNotification(context: Context, session: JSONObject) {
    val display = display(session)
    // A finished session removes the notification instead of showing it at full progress.
    if (display.completed) {
      BuildLiveStatusNotifier.cancel(context)
    } else {
      BuildLiveStatusNotifier.show(context, display)
    }
  }

  /**
   * Treats JSON null, a missing key and an empty string all as no value.
   */
  private fun JSONObject.nullableString(key: String): String? {
    if (isNull(key)) return null
    return optString(key).takeIf { it.isNotEmpty() }
  }

  private fun JSONObject.toDisplayBatch(): BuildLiveBatch {
    val serializedCodes = optJSONArray("codes") ?: JSONArray()
    val codes = (0 until serializedCodes.length()).mapNotNull { index ->
      serializedCodes.optJSONObject(index)?.let {
        BuildLiveCode(
          code = it.optString("code"),
          count = it.optInt("count"),
          hex = it.optString("hex", "#999999")
        )
      }
    }

    return BuildLiveBatch(optString("id"), optBoolean("done"), codes)
  }
}
