/*
 * Batch of codes whose count totals the codes' counts, with negative counts treated as zero.
 */
package expo.modules.buildlivestatus

data class BuildLiveBatch(val id: String, val done: Boolean, val codes: List<BuildLiveCode>) {
    val count = codes.sumOf { it.count.coerceAtLeast(0) }
}
