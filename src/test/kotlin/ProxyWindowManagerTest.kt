/*
 * Checks that ProxyWindowManager forwards calls to a manager set later. A forceOpen made before
 * any manager exists must be held and delivered on setWindowManager, ahead of the calls that
 * follow.
 */
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ProxyWindowManagerTest {
    @Test
    fun callsReachTheManagerAndAnEarlyOpenIsKept() {
        val calls = mutableListOf<String>()
        val manager = object : WindowManager {
            override fun forceOpen() {
                calls += "open"
            }

            override fun minimize(minimize: Boolean) {
                calls += "minimize $minimize"
            }

            override fun close() {
                calls += "close"
            }
        }
        val proxy = ProxyWindowManager()
        proxy.forceOpen()
        proxy.setWindowManager(manager)
        proxy.minimize(true)
        proxy.close()
        assertEquals(listOf("open", "minimize true", "close"), calls)
    }
}
