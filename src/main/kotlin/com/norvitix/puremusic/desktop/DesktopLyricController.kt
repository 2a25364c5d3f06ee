/*
 * Keeps the Compose state string that the desktop lyric window shows. start subscribes to two
 * event bus keys and the lyric line listener, then refreshes once so the text is correct before
 * any event arrives; stop removes those subscriptions and blanks the text. Every callback just
 * recomputes the text from the repository's current song and the current lyric line.
 */
package com.norvitix.puremusic.desktop

import androidx.compose.runtime.mutableStateOf
import com.norvitix.puremusic.AppRepository
import com.norvitix.puremusic.media.d.EventBus
import com.norvitix.puremusic.media.d.EventListener
import com.norvitix.puremusic.media.util.LyricUtilV2
import com.norvitix.puremusic.util.emptySong

object DesktopLyricController : EventListener, LyricUtilV2.LineListener {

    private var isStarted = false

    val text = mutableStateOf("")

    fun start() {
        // Stops a second start from registering this listener twice with the bus and the lyric
        // utility.
        if (isStarted) return
        isStarted = true

        EventBus.register("EVENT_PLAYING_META_CHANGED", this)
        EventBus.register("EVENT_PLAY_STATE_CHANGED", this)
        LyricUtilV2.addLineListener(this)

        refresh()
    }

    fun stop() {
        if (!isStarted) return
        isStarted = false

        EventBus.unregister("EVENT_PLAYING_META_CHANGED", this)
        EventBus.unregister("EVENT_PLAY_STATE_CHANGED", this)
        LyricUtilV2.removeLineListener(this)

        text.value = ""
    }

    /**
     * The offset is ignored; refresh reads the current line itself.
     */
    override fun onLineUpdate(offset: Int) {
        refresh()
    }

    override fun onEvent(key: String, value: Any?) {
        refresh()
    }

    private fun refresh() {
        val repo = AppRepository.getInstance()
        val audio = repo.currentSong
        // When the current audio equals the emptySong() value, the text is cleared rather than showing a
        // title.
        if (audio == emptySong()) {
            setText("")
            return
        }

        // Fall back to the song title when there is no current lyric line
        val lyric = LyricUtilV2.currentLine()
        setText(
            if (lyric.isNullOrEmpty()) repo.currentSong.title else lyric
        )
    }

    /**
     * Writes only when the string differs, so readers of the state are not notified for the same
     * text.
     */
    private fun setText(next: String) {
        if (next != text.value) {
            text.value = next
        }
    }
}
