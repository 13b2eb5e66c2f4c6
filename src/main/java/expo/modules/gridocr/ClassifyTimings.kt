/*
 * Holds integer durations for the decode, bucket, cells and total stages.
 */
package expo.modules.gridocr

data class ClassifyTimings(val decode: Int, val bucket: Int, val cells: Int, val total: Int)
