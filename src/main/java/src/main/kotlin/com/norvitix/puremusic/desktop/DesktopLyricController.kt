package com.norvitix.puremusic.desktop

import androidx.compose.c.bH
import com.norvitix.puremusic.media.d.a_2
import com.norvitix.puremusic.media.d.b
import com.norvitix.puremusic.media.util.M
import com.norvitix.puremusic.util.n

/**
 * Keeps the current lyric line in text and refreshes it on track, play state and lyric line
 * changes.
 */
object DesktopLyricController : b, M.b {

    private var isStarted = false

    val text = bH.a("")

    fun start() {
        // Guards against registering the same listeners twice.
        if (isStarted) return
        isStarted = true

        a_2.a("EVENT_PLAYING_META_CHANGED", this)
        a_2.a("EVENT_PLAY_STATE_CHANGED", this)
        M.a.a(this)

        refresh()
    }

    fun stop() {
        if (!isStarted) return
        isStarted = false

        a_2.b("EVENT_PLAYING_META_CHANGED", this)
        a_2.b("EVENT_PLAY_STATE_CHANGED", this)
        M.a.b(this)

        // Clears the text so a stopped lyric window shows nothing stale.
        text.a("")
    }

    override fun onLineUpdate(offset: Int) {
        refresh()
    }

    override fun onEvent(key: String, value: Any?) {
        refresh()
    }

    private fun refresh() {
        val repo = com.norvitix.puremusic.media.f.a_2.j()
        val audio = repo.b()
        // When the current audio equals the n.a() value, the text is cleared rather than showing a
        // title.
        if (audio == n.a()) {
            setText("")
            return
        }

        // Fall back to the song title when there is no current lyric line
        val lyric = M.b()
        setText(
            if (lyric.isNullOrEmpty()) repo.b().b() else lyric
        )
    }

    private fun setText(next: String) {
        // Only writes on change, which avoids needless recomposition of the lyric window.
        if (next != text.value) {
            text.a(next)
        }
    }
}
