/*
 * Lets LazyValue and OptionalLazyValue back properties through by delegation; each read of the
 * property invokes the value.
 */
package locking

import kotlin.reflect.KProperty

operator fun <T> LazyValue<T>.getValue(thisRef: Any?, p: KProperty<*>): T = invoke()

operator fun <T> OptionalLazyValue<T>.getValue(thisRef: Any?, p: KProperty<*>): T = invoke()
