package locking

/**
 * A lock that can be taken and released.
 */
interface BasicLock {
    fun lock()

    fun unlock()
}

/**
 * A value computed on demand; each [invoke] returns the current value.
 */
interface LazyValue<out T> : () -> T

/**
 * A [LazyValue] whose value may be null; nullability is carried by [T].
 */
interface OptionalLazyValue<out T> : () -> T
