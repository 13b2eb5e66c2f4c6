/*
 * Five mutable integer counters, each starting at zero; being a data class, equality and copy
 * cover all five.
 */
package expo.modules.cellclassifier

data class FusionStats(
  var overrideCount: Int = 0,
  var unchangedOcr: Int = 0,
  var notHit: Int = 0,
  var invalidSkipped: Int = 0,
  var filteredOut: Int = 0
)
