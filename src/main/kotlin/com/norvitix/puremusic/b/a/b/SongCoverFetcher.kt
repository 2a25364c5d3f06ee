/*
 * Loads a song's embedded artwork for Coil. SongKeyer gives each song a cache key from its uri,
 * and the factory makes one fetcher per song that reads the bytes through ArtworkCache on the IO
 * dispatcher and wraps them as an in-memory result.
 */
package com.norvitix.puremusic.b.a.b

import coil3.ImageLoader
import coil3.fetch.Fetcher
import coil3.key.Keyer
import coil3.request.Options
import com.norvitix.puremusic.b.a.bytesFetchResult
import com.norvitix.puremusic.media.util.ArtworkCache
import com.norvitix.puremusic.model.Song
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SongKeyer : Keyer<Song> {
    /**
     * The song: prefix keeps song keys apart from album and artist keys in the same cache.
     */
    override fun key(data: Song, options: Options): String = "song:" + data.uri
}

/** A song's embedded artwork; an http song is read with the user agent and token. */
class SongCoverFetcher(private val song: Song, private val userAgent: String, private val token: () -> String?) : Fetcher {
    /**
     * The token is read at fetch time, not when the fetcher is made; a null from ArtworkCache
     * becomes a null result.
     */
    override suspend fun fetch() = withContext(Dispatchers.IO) {
        ArtworkCache.get(song, userAgent, token())?.let { bytesFetchResult(it) }
    }

    class Factory(private val userAgent: String, private val token: () -> String?) : Fetcher.Factory<Song> {
        override fun create(data: Song, options: Options, imageLoader: ImageLoader): Fetcher =
            SongCoverFetcher(data, userAgent, token)
    }
}
