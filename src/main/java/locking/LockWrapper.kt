package locking

import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock

/**
 * Wraps a [Lock] as a [BasicLock].
 */
open class LockWrapper(protected val delegate: Lock = ReentrantLock()) : BasicLock {

    /**
     * Both calls go straight to the delegate; no state is added.
     */
    override fun lock() = delegate.lock()

    override fun unlock() = delegate.unlock()
}
