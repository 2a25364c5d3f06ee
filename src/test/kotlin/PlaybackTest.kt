/*
 * Runs real playback through PlaybackController over a VlcPlayer and follows its progress by
 * recording what EventBus posts. Each test instance builds its own player and controller and
 * registers the listener in init. After each test it unregisters the listener and releases the
 * controller. The songs are generated WAVs read back by MetadataReader. Short ones end fast enough
 * to watch the queue advance; long ones keep playing while shortcut actions are sent.
 */
import com.norvitix.puremusic.AppRepository
import com.norvitix.puremusic.media.compose.feature.vip.server.ServerVipManager
import com.norvitix.puremusic.media.d.EventBus
import com.norvitix.puremusic.media.d.EventListener
import com.norvitix.puremusic.media.h.MusicController
import com.norvitix.puremusic.media.i.PlayQueueStore
import com.norvitix.puremusic.media.k.SettingsStore
import com.norvitix.puremusic.media.util.MetadataReader
import com.norvitix.puremusic.player.PlaybackController
import com.norvitix.puremusic.player.PlayerWrapper
import com.norvitix.puremusic.player.VlcPlayer
import java.io.File
import java.net.http.HttpClient
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class PlaybackTest {
    private val repo = AppRepository.getInstance()
    /**
     * A concurrent list, since the listener may append from another thread while waitFor reads
     * from the test thread.
     */
    private val events = CopyOnWriteArrayList<Pair<String, Any?>>()
    private val listener = object : EventListener {
        override fun onEvent(key: String, value: Any?) {
            events += key to value
        }
    }

    // Joined as main joins them.
    private val player = PlayerWrapper(VlcPlayer(SettingsStore.playerVolume, SettingsStore.audioOutput))
    /**
     * The controller becomes both the player's listener and the global MusicController, which the
     * shortcut test fetches through getInstance.
     */
    private val controller = PlaybackController(
        ServerVipManager("id", "https://apis.example", "4", 1, HttpClient.newHttpClient(), "1.0.0", true),
        player, PlayQueueStore.getInstance(), repo
    ).also {
        player.addListener(it)
        MusicController.setInstance(it)
    }

    init {
        listOf("EVENT_PLAYING_META_CHANGED", "EVENT_PLAY_STATE_CHANGED").forEach { EventBus.register(it, listener) }
    }

    @AfterEach
    fun release() {
        listOf("EVENT_PLAYING_META_CHANGED", "EVENT_PLAY_STATE_CHANGED").forEach { EventBus.unregister(it, listener) }
        controller.release()
    }

    /**
     * Writes name/1.wav to name/3.wav, each lasting the given seconds, and reads each back as a
     * song.
     */
    private fun songs(name: String, seconds: Double) =
        (1..3).map { MetadataReader.readSong(TestApp.wav(File(TestApp.dir, "$name/$it.wav"), seconds)) }

    /**
     * takeIf turns false into null so waitFor keeps polling. Pairs compare by equality, so the
     * posted song must equal the expected one.
     */
    private fun awaitEvent(key: String, value: Any?) = TestApp.waitFor { events.contains(key to value).takeIf { it } }

    @Test
    fun playsTheQueueAndMovesOnAtTheEnd() {
        val songs = songs("short", 0.4)
        controller.play(songs, 0)
        awaitEvent("EVENT_PLAYING_META_CHANGED", songs[0])
        awaitEvent("EVENT_PLAY_STATE_CHANGED", true)
        // With 0.4 s songs, the end of songs[0] must post meta for songs[1]. The queue must then
        // move on again, to songs[2].
        awaitEvent("EVENT_PLAYING_META_CHANGED", songs[1])
        TestApp.waitFor { (repo.currentSong == songs[2]).takeIf { it } }
    }

    @Test
    fun shortcutActionsPauseSkipAndRewind() {
        val songs = songs("long", 20.0)
        val music = MusicController.getInstance()!!
        music.play(songs, 0)
        awaitEvent("EVENT_PLAY_STATE_CHANGED", true)
        // Skip and rewind are asserted without waiting, so they must update repo.currentSong
        // before handleAction returns.
        music.handleAction("com.norvitix.puremusic.action.skip")
        assertEquals(songs[1], repo.currentSong)
        music.handleAction("com.norvitix.puremusic.action.rewind")
        assertEquals(songs[0], repo.currentSong)
        // Clearing drops the earlier "true" event, so the wait only matches playback restarting
        // after the rewind.
        events.clear()
        awaitEvent("EVENT_PLAY_STATE_CHANGED", true)
        music.handleAction("com.norvitix.puremusic.action.togglepause")
        awaitEvent("EVENT_PLAY_STATE_CHANGED", false)
        events.clear()
        music.handleAction("com.norvitix.puremusic.action.togglepause")
        awaitEvent("EVENT_PLAY_STATE_CHANGED", true)
        // Two toggles leave the same song current.
        assertEquals(songs[0], repo.currentSong)
    }
}
