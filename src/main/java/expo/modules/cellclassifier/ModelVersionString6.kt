package expo.modules.cellclassifier

/**
 * Liefert die Modellversion `BeadAtlas-V10`.
 */
class ModelVersionString6 : (Array<out Any?>) -> Any? {
    /**
     * Arguments are ignored; the same constant string is returned every call.
     */
    override fun invoke(args: Array<out Any?>): Any = "BeadAtlas-V10"
}
