package expo.modules.cellclassifier

/** Crop geometry (coarse crop size, fine crop margins) and the grid size. */

data class GeometryConfig(
    val coarseCropWidth: Double,          // coarse crop width
    val coarseCropHeight: Double,         // coarse crop height
    val fineCropLeft: Double,             // fine crop left margin
    val fineCropTop: Double,              // fine crop top margin
    val fineCropRight: Double,            // fine crop right margin
    val fineCropBottom: Double,           // fine crop bottom margin
    val rows: Int,                        // grid rows
    val cols: Int,                        // grid columns
)
