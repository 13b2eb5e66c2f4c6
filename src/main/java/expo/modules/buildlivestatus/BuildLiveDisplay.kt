/*
 * Snapshot of a session's display state: progress, batch position, current, next and upcoming
 * batches, and whether it completed.
 */
package expo.modules.buildlivestatus

data class BuildLiveDisplay(
    val sessionId: String,
    val deepLinkUrl: String,
    val accentHex: String,
    val progressPercent: Int,
    val batchIndex: Int,
    val batchTotal: Int,
    val current: BuildLiveBatch?,
    val next: BuildLiveBatch?,
    val upcoming: List<BuildLiveBatch>,
    val completed: Boolean,
)
