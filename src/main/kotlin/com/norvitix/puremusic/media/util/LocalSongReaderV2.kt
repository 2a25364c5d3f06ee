package com.norvitix.puremusic.media.util

import com.norvitix.puremusic.AppRepository
import com.norvitix.puremusic.media.compose.feature.root.FileSource
import java.io.File
import kotlin.concurrent.thread

val AUDIO_EXTENSIONS = setOf("mp3", "flac", "wav", "ogg", "oga", "opus", "m4a", "aac", "wma", "ape", "aiff")

/** Adds the audio files of a folder (or one file) to the library, off the UI thread. */
class LocalSongReaderV2 {
    // Returns the started thread so that callers can join it.
    fun read(source: FileSource): Thread = thread(name = "local-song-reader") {
        val root = File(source.path.trim())
        // A blank or missing path adds nothing. A single file is walked as itself.
        if (source.path.isBlank() || !root.exists()) return@thread
        val songs = root.walkTopDown()
            .filter { it.isFile && it.extension.lowercase() in AUDIO_EXTENSIONS }
            .map { MetadataReader.readSong(it) }
            .toList()
        AppRepository.getInstance().addSongs(songs)
    }
}
