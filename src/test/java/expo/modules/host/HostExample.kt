package expo.modules.host

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: runs the calls file given as -Dcalls=FILE through the host and prints one JSON line
 * per result, rejection and event. Named so that a plain `mvn test` does not pick it up.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HostExample {
  @Test
  fun run() {
    val calls = System.getProperty("calls")?.takeIf { !it.startsWith("\${") } ?: "calls.json"
    Host().apply { runCallsFile(File(calls)) }.close()
  }
}
