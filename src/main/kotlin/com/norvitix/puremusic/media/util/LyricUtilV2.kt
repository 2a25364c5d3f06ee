/*
 * Loads the playing song's lyric, turns LRC time tags into a time-sorted list of lines, and tracks
 * the line that the playback position has reached. load clears the old lines and takes text from
 * the cache, a side .lrc file or the tag, in that order. It passes the text through the translator
 * set by init before parsing. update runs on each position tick and tells listeners only when the
 * line index changes.
 */
package com.norvitix.puremusic.media.util

import com.norvitix.puremusic.model.Song
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/** The playing song's lyric as timed lines, and the line at the playback position. */
object LyricUtilV2 {
    interface LineListener {
        fun onLineUpdate(offset: Int)
    }

    interface AutoSongTranslate {
        fun translate(text: String, onState: (TranslateResult) -> Unit)

        sealed interface TranslateResult {
            data object Loading : TranslateResult

            data class Success(val text: String) : TranslateResult
        }
    }

    /**
     * Matches a minutes and seconds tag with optional fractions, e.g. [01:02.50].
     */
    private val TIME_TAG = Regex("""\[(\d+):(\d+(?:\.\d+)?)]""")
    private val WORD_TIME_TAG = Regex("""<\d+:\d+(?:\.\d+)?>""")

    private val listeners = CopyOnWriteArrayList<LineListener>()
    private var auto: AutoSongTranslate? = null
    private var highLyric: () -> Boolean = { false }

    @Volatile
    private var lines: List<Pair<Long, String>> = emptyList()

    @Volatile
    private var current = -1

    fun init(dir: File, auto: AutoSongTranslate, highLyric: () -> Boolean) {
        this.auto = auto
        this.highLyric = highLyric
    }

    fun addLineListener(listener: LineListener) {
        listeners.addIfAbsent(listener)
    }

    fun removeLineListener(listener: LineListener) {
        listeners.remove(listener)
    }

    /** Lyric from the cache, else the .lrc beside the file, else the lyrics tag. */
    fun load(song: Song) {
        lines = emptyList()
        current = -1
        val file = File(song.uri)
        val lrc = file.resolveSibling(file.nameWithoutExtension + ".lrc")
        val text = LyricCache.get(song)
            ?: (if (lrc.isFile) MetadataReader.decode(lrc.readBytes()) else MetadataReader.lyrics(file))
                ?.also { LyricCache.put(song, it) }
            ?: return
        val onState: (AutoSongTranslate.TranslateResult) -> Unit = {
            if (it is AutoSongTranslate.TranslateResult.Success) lines = parse(it.text)
        }
        // Without a translator the text is parsed as it is; with one, lines are replaced only on
        // Success, which may come later.
        auto?.translate(text, onState) ?: onState(AutoSongTranslate.TranslateResult.Success(text))
    }

    fun parse(text: String): List<Pair<Long, String>> = text.lines().flatMap { line ->
        val tags = TIME_TAG.findAll(line).toList()
        var body = line.replace(TIME_TAG, "").trim()
        // Word timings such as <00:01.20> are kept only when highLyric returns true.
        if (!highLyric()) body = body.replace(WORD_TIME_TAG, "")
        // Each tag yields one entry with the same text. [01:02.50] gives 60000 + 2500 = 62500 ms,
        // a line with two tags appears twice, and a line without tags yields nothing.
        tags.map { (it.groupValues[1].toLong() * 60_000 + (it.groupValues[2].toDouble() * 1000).toLong()) to body }
    }.sortedBy { it.first }

    fun update(positionMs: Long) {
        // This is the last line starting at or before the position. Before the first line it is
        // -1, and listeners receive that value too.
        val index = lines.indexOfLast { it.first <= positionMs }
        if (index != current) {
            current = index
            listeners.forEach { it.onLineUpdate(index) }
        }
    }

    fun currentLine(): String? = lines.getOrNull(current)?.second
}
