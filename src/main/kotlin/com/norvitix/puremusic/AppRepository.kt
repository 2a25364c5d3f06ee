/*
 * Keeps the song library in an observable Compose list loaded once from MediaDatabase, builds
 * album and artist groups from it on each call, and tracks the song now playing; one lazily built
 * instance is shared.
 */
package com.norvitix.puremusic

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.norvitix.puremusic.media.h.MediaDatabase
import com.norvitix.puremusic.model.Album
import com.norvitix.puremusic.model.Artist
import com.norvitix.puremusic.model.Song
import com.norvitix.puremusic.util.emptySong

/** The library (kept in MediaDatabase) and the song being played. */
class AppRepository private constructor() {
    val songs = mutableStateListOf<Song>().apply { addAll(MediaDatabase.songs()) }

    var currentSong by mutableStateOf(emptySong())

    /**
     * Grouping is by the album string alone, so every song sharing that name lands in one album.
     */
    fun albums(): List<Album> = songs.groupBy { it.album }.map { Album(it.key, it.value) }

    fun artists(): List<Artist> = songs.groupBy { it.artist }.map { Artist(it.key, it.value) }

    /** Stores the songs not in the library yet. */
    @Synchronized
    fun addSongs(added: List<Song>) {
        // Removes duplicates by uri against the library and within the batch: adding [a, a, b] to
        // a library holding b stores one a.
        val known = songs.map { it.uri }.toSet()
        val new = added.filter { it.uri !in known }.distinctBy { it.uri }
        MediaDatabase.insert(new)
        songs.addAll(new)
    }

    companion object {
        private val repository by lazy { AppRepository() }

        fun getInstance(): AppRepository = repository
    }
}
