/*
 * Records one round's number, tolerance, origin, cell and inlier count.
 */
package expo.modules.gridocr

internal data class PinPinDouFitRound(
    val round: Int,
    val tolerance: Double,
    val origin: Double,
    val cell: Double,
    val inlierCount: Int,
) {
    /**
     * Each of the five properties appears under a key spelled exactly as its own name.
     */
    fun toMap(): Map<String, Any> = mapOf(
        "round" to round,
        "tolerance" to tolerance,
        "origin" to origin,
        "cell" to cell,
        "inlierCount" to inlierCount,
    )
}
