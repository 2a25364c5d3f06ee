package com.norvitix.puremusic.model

/** A track of the library; uri is a file path or an http(s) URL, resolved by its drive type. */
data class Song(
    val uri: String,
    val title: String,
    val artist: String,
    val album: String,
    val duration: Long,
    val driveType: Int,
)

/**
 * Equal to another Album only when the name and every song match.
 */
data class Album(val name: String, val songs: List<Song>)

data class Artist(val name: String, val songs: List<Song>)
