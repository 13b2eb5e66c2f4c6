package expo.modules.cellclassifier

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Liefert den Typ `String` für eine async Modulfunktion.
 */
object AsyncPromiseStringType3 : () -> KType {
    /**
     * Returns the non-null `String` type on every call; nullable `String?` is a distinct KType.
     */
    override fun invoke() = typeOf<String>()
}
