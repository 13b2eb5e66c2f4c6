package expo.modules.cellclassifier

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Liefert den Typ `Double` für eine async Modulfunktion.
 */
object AsyncPromiseDoubleType6 : () -> KType {
    /**
     * Returns the non-null `Double` type on every call; nullable `Double?` is a distinct KType.
     */
    override fun invoke() = typeOf<Double>()
}
