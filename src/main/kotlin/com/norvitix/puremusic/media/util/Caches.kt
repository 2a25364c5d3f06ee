package com.norvitix.puremusic.media.util

import com.norvitix.puremusic.model.Song
import java.io.File
import java.net.URI
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.UUID

/**
 * The name is a name-based UUID of the uri, so a song always maps to the same file. A null dir
 * means no caching.
 */
private fun cacheFile(dir: File?, song: Song, suffix: String) =
    dir?.let { File(it, UUID.nameUUIDFromBytes(song.uri.toByteArray()).toString() + suffix) }

/** Cover bytes of songs, taken from their embedded artwork and kept as files. */
object ArtworkCache {
    private var dir: File? = null

    fun init(appDataDir: File) {
        dir = File(appDataDir, "artwork").apply { mkdirs() }
    }

    /** An http song is downloaded with the given user agent (and token header) to read its tags. */
    fun get(song: Song, userAgent: String = "", token: String? = null): ByteArray? {
        val cached = cacheFile(dir, song, ".img")
        if (cached != null && cached.exists()) return cached.readBytes()
        val bytes = if (song.uri.startsWith("http://") || song.uri.startsWith("https://")) {
            // The temp file keeps the uri's extension without its query, because jaudiotagger
            // picks the format by extension.
            val temp = File.createTempFile("cover", "." + song.uri.substringAfterLast('.').substringBefore('?'))
            try {
                val request = HttpRequest.newBuilder(URI(song.uri)).header("User-Agent", userAgent)
                token?.let { request.header("Authorization", it) }
                HttpClients.getClient().send(request.build(), HttpResponse.BodyHandlers.ofFile(temp.toPath()))
                MetadataReader.artwork(temp)
            } finally {
                // The download is deleted even when reading the artwork fails.
                temp.delete()
            }
        } else {
            MetadataReader.artwork(File(song.uri))
        }
        // Only found artwork is cached; a song without artwork is read again on every call.
        bytes?.let { cached?.writeBytes(it) }
        return bytes
    }
}

/** Lyric text per song, kept as files and read before any other source. */
object LyricCache {
    private var dir: File? = null

    fun init(appDataDir: File) {
        dir = File(appDataDir, "lyrics").apply { mkdirs() }
    }

    fun get(song: Song): String? = cacheFile(dir, song, ".lrc")?.takeIf { it.exists() }?.readText()

    fun put(song: Song, text: String) {
        cacheFile(dir, song, ".lrc")?.writeText(text)
    }
}
