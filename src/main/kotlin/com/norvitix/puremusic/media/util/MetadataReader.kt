/*
 * Reads song fields, embedded artwork and lyrics from audio tags through jaudiotagger, and decodes
 * raw lyric bytes with an optional charset detector. Tag access is wrapped in runCatching, so an
 * unreadable file gives empty fields or null instead of throwing.
 */
package com.norvitix.puremusic.media.util

import com.norvitix.lib.metadata.CharsetDetectorFactory
import com.norvitix.puremusic.model.Song
import java.io.File
import java.nio.charset.Charset
import java.util.logging.Level
import java.util.logging.Logger
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import org.jaudiotagger.tag.Tag

/** Reads tags of audio files (jaudiotagger) and decodes lyric text in its detected charset. */
object MetadataReader {
    private var charsetDetectorFactory: CharsetDetectorFactory? = null

    init {
        // Turns off jaudiotagger's logging once, when the object is first used.
        Logger.getLogger("org.jaudiotagger").level = Level.OFF
    }

    fun setCharsetDetectorFactory(factory: CharsetDetectorFactory) {
        charsetDetectorFactory = factory
    }

    private fun tag(file: File): Tag? = runCatching { AudioFileIO.read(file).tag }.getOrNull()

    private fun Tag?.field(key: FieldKey) = this?.let { runCatching { it.getFirst(key) }.getOrNull() }.orEmpty()

    /** The song of a local file; its file name is the title when the tags give none. */
    fun readSong(file: File): Song {
        val audio = runCatching { AudioFileIO.read(file) }.getOrNull()
        val tag = audio?.tag
        return Song(
            uri = file.absolutePath,
            title = tag.field(FieldKey.TITLE).ifBlank { file.nameWithoutExtension },
            artist = tag.field(FieldKey.ARTIST),
            album = tag.field(FieldKey.ALBUM),
            duration = (audio?.audioHeader?.trackLength ?: 0) * 1000L,
            driveType = 1,
        )
    }

    fun artwork(file: File): ByteArray? = runCatching { tag(file)?.firstArtwork?.binaryData }.getOrNull()

    fun lyrics(file: File): String? = tag(file).field(FieldKey.LYRICS).ifBlank { null }

    fun decode(bytes: ByteArray): String {
        val name = charsetDetectorFactory?.create()?.detect(bytes)
        // A missing detector, a null result or an unknown charset name all fall back to UTF-8. A
        // leading byte order mark is then dropped.
        val charset = name?.let { runCatching { Charset.forName(it) }.getOrNull() } ?: Charsets.UTF_8
        return String(bytes, charset).removePrefix("\uFEFF")
    }
}
