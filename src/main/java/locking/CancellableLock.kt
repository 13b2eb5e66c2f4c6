package locking

import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock

/**
 * A [Lock] wrapper whose [lock] keeps polling the lock and runs [checkCancelled] between attempts.
 *
 * An [InterruptedException] while waiting is passed to [interruptedExceptionHandler].
 */
class CancellableLock(
    lock: Lock,
    private val checkCancelled: Runnable,
    private val interruptedExceptionHandler: (InterruptedException) -> Unit) : LockWrapper(lock) {

    constructor(checkCancelled: Runnable, interruptedExceptionHandler: (InterruptedException) -> Unit) : this(ReentrantLock(), checkCancelled, interruptedExceptionHandler)

    override fun lock() {
        try {
            // Waiting at most 50 ms per attempt bounds how long a cancellation goes unnoticed
            // while the lock stays taken.
            while (!delegate.tryLock(50, TimeUnit.MILLISECONDS)) {
                // Check for cancellation every time the lock can't be acquired
                checkCancelled.run()
            }
        } catch (ex: InterruptedException) {
            // After the handler runs, lock() returns without the lock held, unless the handler
            // throws.
            interruptedExceptionHandler.invoke(ex)
        }
    }
}
