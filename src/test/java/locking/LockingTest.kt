/*
 * Checks the locking helpers against a real ReentrantLock. LockWrapper passes lock and unlock
 * straight through. CancellableLock keeps waiting while another thread holds the delegate and runs
 * its check between attempts; a throwing check or an interrupt ends the wait. LazyValue and
 * OptionalLazyValue, used as property delegates, call invoke on every read.
 */
package locking

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.thread

class LockingTest {
  @Test
  fun wrapperLocksAndUnlocksItsDelegate() {
    val delegate = ReentrantLock()
    val lock: BasicLock = LockWrapper(delegate)
    lock.lock()
    assertTrue(delegate.isHeldByCurrentThread)
    lock.unlock()
    assertFalse(delegate.isLocked)
  }

  @Test
  fun cancellableLockWaitsAndChecksCancellationBetweenAttempts() {
    val delegate = ReentrantLock()
    val checks = AtomicInteger()
    // The second lambda rethrows whatever it is handed.
    val lock = CancellableLock(delegate, { checks.incrementAndGet() }, { throw it })
    val held = CountDownLatch(1)
    val release = CountDownLatch(1)
    // The holder keeps the delegate until release is counted down.
    val holder = thread { delegate.lock(); held.countDown(); release.await(); delegate.unlock() }
    held.await()
    val waiter = thread { lock.lock(); lock.unlock() }
    // The waiter is blocked for about 180 ms, enough for the check to run at least twice.
    Thread.sleep(180)
    release.countDown()
    // The timeout keeps a stuck waiter from hanging the test.
    waiter.join(2000)
    holder.join()
    assertFalse(waiter.isAlive)
    assertTrue(checks.get() >= 2)
  }

  @Test
  fun aThrowingCheckEndsTheWait() {
    val delegate = ReentrantLock()
    // The thread ends without unlocking, so the delegate stays held for the rest of the test.
    thread { delegate.lock() }.join()
    val lock = CancellableLock(delegate, { throw IllegalStateException("cancelled") }, { throw it })
    val error = runCatching { lock.lock() }.exceptionOrNull()
    assertEquals("cancelled", error?.message)
  }

  @Test
  fun anInterruptGoesToTheHandlerWithoutTheLock() {
    val delegate = ReentrantLock()
    thread { delegate.lock() }.join()
    val interrupted = CountDownLatch(1)
    val other = CancellableLock(delegate, {}, { interrupted.countDown() })
    val waiter = thread { other.lock() }
    waiter.interrupt()
    assertTrue(interrupted.await(2, TimeUnit.SECONDS))
    waiter.join()
  }

  @Test
  fun delegatedPropertiesReadThroughInvokeEachTime() {
    var n = 0
    val counter = object : LazyValue<Int> { override fun invoke() = ++n }
    val maybe = object : OptionalLazyValue<String?> { override fun invoke(): String? = if (n > 1) "two" else null }
    val value by counter
    val optional by maybe
    // Each read calls invoke again: n becomes 1, then 2, so optional turns from null to "two".
    assertEquals(1, value)
    assertEquals(null, optional)
    assertEquals(2, value)
    assertEquals("two", optional)
  }
}
