/*
 * Platform hooks for the JVM desktop build: a helper that runs work on the AWT event thread and
 * waits for it, VLC native-library discovery for macOS and Windows by delegation to vlcj's
 * strategies, and a charset detector backed by juniversalchardet.
 */
import com.norvitix.lib.metadata.CharsetDetector
import javax.swing.SwingUtilities
import org.mozilla.universalchardet.UniversalDetector
import uk.co.caprica.vlcj.factory.discovery.strategy.NativeDiscoveryStrategy
import uk.co.caprica.vlcj.factory.discovery.strategy.OsxNativeDiscoveryStrategy
import uk.co.caprica.vlcj.factory.discovery.strategy.WindowsNativeDiscoveryStrategy

/** Runs block on the AWT event thread, waits for it and returns its result (or rethrows). */
fun <T> runOnUiThread(block: () -> T): T {
    // Called from the event thread itself, the block runs directly, because invokeAndWait throws
    // when called from that thread.
    if (SwingUtilities.isEventDispatchThread()) return block()
    var result: Result<T>? = null
    SwingUtilities.invokeAndWait { result = runCatching(block) }
    return result!!.getOrThrow()
}

class MacOsVlcDiscoverer : NativeDiscoveryStrategy by OsxNativeDiscoveryStrategy()

class WinOsVlcDiscoverer : NativeDiscoveryStrategy by WindowsNativeDiscoveryStrategy()

class JvmCharsetDetector : CharsetDetector {
    /**
     * A new detector for each call, so no state carries over between inputs.
     */
    override fun detect(bytes: ByteArray): String? = UniversalDetector(null).run {
        handleData(bytes, 0, bytes.size)
        dataEnd()
        detectedCharset
    }
}
