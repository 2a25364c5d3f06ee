/*
 * Gives the tests what the app's start-up gives main: settings, database, artwork and lyric
 * caches, lyric loading and metadata reading, all rooted in one temporary folder. Kotlin runs the
 * init block on first access to the object, so each test class reaches it through dir or by naming
 * TestApp. Two helpers follow: a WAV writer that creates playable songs, and a poll loop for
 * results that arrive later.
 */
import com.norvitix.lib.kmp.kv.KVSettings
import com.norvitix.lib.metadata.CharsetDetectorFactory
import com.norvitix.puremusic.media.g.DesktopSettingsFactory
import com.norvitix.puremusic.media.h.MediaDatabase
import com.norvitix.puremusic.media.util.ArtworkCache
import com.norvitix.puremusic.media.util.LyricCache
import com.norvitix.puremusic.media.util.LyricUtilV2
import com.norvitix.puremusic.media.util.MetadataReader
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files

/** The start-up steps of main that the tests need, once per test run, in a fresh data folder. */
object TestApp {
    /**
     * Declared before init, so it is assigned before init passes it to the services.
     */
    val dir: File = Files.createTempDirectory("puremusic-test").toFile()

    init {
        KVSettings.initFactory(DesktopSettingsFactory)
        MediaDatabase.init(dir)
        ArtworkCache.init(dir)
        LyricCache.init(dir)
        // The translator reports success with the text unchanged, so lyric loading needs no
        // outside service.
        LyricUtilV2.init(dir, object : LyricUtilV2.AutoSongTranslate {
            override fun translate(text: String, onState: (LyricUtilV2.AutoSongTranslate.TranslateResult) -> Unit) =
                onState(LyricUtilV2.AutoSongTranslate.TranslateResult.Success(text))
        }) { false }
        MetadataReader.setCharsetDetectorFactory(object : CharsetDetectorFactory {
            override fun create() = JvmCharsetDetector()
        })
    }

    /** A mono 8 kHz 16-bit WAV of a tone lasting the given seconds. */
    fun wav(file: File, seconds: Double): File {
        // For example, 0.2 s gives 1600 samples, which is 3200 data bytes in a 3244-byte file.
        val samples = (8000 * seconds).toInt()
        val buffer = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        // The RIFF size is the file length minus 8. The fmt chunk is 16 bytes: PCM, 1 channel,
        // 8000 Hz, 16000 bytes per second, block align 2, 16 bits.
        buffer.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(samples * 2)
        // A sine stepping 0.3 radians per sample at amplitude 8000, well inside the 16-bit range.
        repeat(samples) { buffer.putShort((Math.sin(it * 0.3) * 8000).toInt().toShort()) }
        file.parentFile.mkdirs()
        file.writeBytes(buffer.array())
        return file
    }

    /**
     * Calls value every 50 ms and returns its first non-null result. If none comes within
     * timeoutMs, error throws IllegalStateException.
     */
    fun <T : Any> waitFor(timeoutMs: Long = 15_000, value: () -> T?): T {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            value()?.let { return it }
            Thread.sleep(50)
        }
        error("timed out")
    }
}
