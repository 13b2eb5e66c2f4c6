/*
 * Implements a function type that ignores its argument array and returns true.
 */
package expo.modules.cellclassifier

/**
 * Liefert immer `true`.
 */
class AlwaysTrue3 : (Array<out Any?>) -> Any? {
    override fun invoke(args: Array<out Any?>): Any = true
}
