/*
 * Holds one code with its count and hex string, as listed in a batch.
 */
package expo.modules.buildlivestatus

data class BuildLiveCode(val code: String, val count: Int, val hex: String)
