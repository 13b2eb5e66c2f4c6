/*
 * Holds one grid cell's position, assigned code and confidence value.
 */
package expo.modules.cellclassifier

/**
 * Data class equality compares all six fields, including both nullables.
 */
data class Cell(
    val row: Int,
    val col: Int,
    val code: String,
    val confidence: Float,
    val source: String? = null,
    val cnnCode: String? = null
)
