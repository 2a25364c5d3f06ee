package com.norvitix.puremusic.util

import com.norvitix.puremusic.model.Song

/**
 * One shared instance. Since Song is a data class, comparing with it works by value.
 */
private val EMPTY_SONG = Song("", "", "", "", 0L, 0)

/** The "no song" value. */
fun emptySong(): Song = EMPTY_SONG
