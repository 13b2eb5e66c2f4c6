/*
 * Holds a code string with two coordinates and a confidence value.
 */
package expo.modules.cellclassifier

data class OcrSubtoken(val code: String, val cx: Double, val cy: Double, val conf: Double)
