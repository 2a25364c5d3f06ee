/*
 * Drives DesktopLyricController through the steps playback takes: read a generated WAV as a song,
 * make it current, load its lyrics, post the metadata event, then read the controller's text. The
 * first test checks that a GBK-encoded .lrc beside the WAV is decoded and followed by position.
 * The second checks that only absolute window positions reach SettingsStore.
 */
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition
import com.norvitix.puremusic.AppRepository
import com.norvitix.puremusic.desktop.DesktopLyricController
import com.norvitix.puremusic.desktop.DesktopLyricWindowCollector
import com.norvitix.puremusic.media.d.EventBus
import com.norvitix.puremusic.media.k.SettingsStore
import com.norvitix.puremusic.media.util.LyricUtilV2
import com.norvitix.puremusic.media.util.MetadataReader
import com.norvitix.puremusic.util.emptySong
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class LyricTest {
    private val repo = AppRepository.getInstance()

    /**
     * Returns the text right after the meta event. The tests expect the file-name title here,
     * before any timed line applies.
     */
    private fun playing(name: String): String {
        val song = MetadataReader.readSong(TestApp.wav(File(TestApp.dir, "lyric/$name.wav"), 0.1))
        repo.currentSong = song
        LyricUtilV2.load(song)
        EventBus.post("EVENT_PLAYING_META_CHANGED", song)
        return DesktopLyricController.text.value
    }

    @Test
    fun desktopLyricFollowsThePlayingSong() {
        // Written as GBK rather than UTF-8, so the Chinese text only comes back if the encoding is
        // detected. One line carries two timestamps and an inline <00:02.50> word time.
        File(TestApp.dir, "lyric/gbk.lrc").apply { parentFile.mkdirs() }.writeBytes(
            "[ti:歌名]\n[00:01.00]月亮代表我的心，你问我爱你有多深\n[00:02.00][00:04.00]我爱你有<00:02.50>几分，我的情也真\n"
                .toByteArray(charset("GBK"))
        )
        DesktopLyricController.start()
        try {
            assertEquals("gbk", playing("gbk"))
            // 1500 ms lies between 00:01.00 and 00:02.00, so it selects the first line.
            LyricUtilV2.update(1500)
            assertEquals("月亮代表我的心，你问我爱你有多深", DesktopLyricController.text.value)
            // 4100 ms is past the shared line's second timestamp, 00:04.00. The inline word time
            // is stripped from the shown text.
            LyricUtilV2.update(4100)
            assertEquals("我爱你有几分，我的情也真", DesktopLyricController.text.value)
            // At 0 ms no line has started yet, so the text falls back to the title.
            LyricUtilV2.update(0)
            assertEquals("gbk", DesktopLyricController.text.value)
            // "plain" has no .lrc beside it, so only its title shows.
            assertEquals("plain", playing("plain"))
            repo.currentSong = emptySong()
            EventBus.post("EVENT_PLAY_STATE_CHANGED", false)
            assertEquals("", DesktopLyricController.text.value)
        } finally {
            DesktopLyricController.stop()
        }
    }

    @Test
    fun lyricWindowSavesOnlyAbsolutePositions() = runBlocking {
        // The PlatformDefault position that follows must leave the saved 30, 40 unchanged.
        DesktopLyricWindowCollector.emit(WindowPosition(30.dp, 40.dp))
        DesktopLyricWindowCollector.emit(WindowPosition.PlatformDefault)
        assertEquals(30 to 40, SettingsStore.desktopLyricX to SettingsStore.desktopLyricY)
    }
}
