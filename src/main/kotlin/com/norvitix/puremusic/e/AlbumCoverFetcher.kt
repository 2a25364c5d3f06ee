/*
 * Gives albums and artists cache keys by name. For albums, the factory builds a fetcher for the
 * first song's artwork only when isVip is true at creation time; otherwise it returns null, and
 * Coil goes on to other fetchers.
 */
package com.norvitix.puremusic.e

import coil3.ImageLoader
import coil3.fetch.Fetcher
import coil3.key.Keyer
import coil3.request.Options
import com.norvitix.puremusic.b.a.b.SongCoverFetcher
import com.norvitix.puremusic.model.Album
import com.norvitix.puremusic.model.Artist

class AlbumKeyer : Keyer<Album> {
    /**
     * Keyed by name alone, so two albums with the same name share one cached cover.
     */
    override fun key(data: Album, options: Options): String = "album:" + data.name
}

class ArtistKeyer : Keyer<Artist> {
    override fun key(data: Artist, options: Options): String = "artist:" + data.name
}

/** The album's cover is its first song's artwork; made only for VIP. */
object AlbumCoverFetcher {
    class Factory(private val isVip: () -> Boolean) : Fetcher.Factory<Album> {
        override fun create(data: Album, options: Options, imageLoader: ImageLoader): Fetcher? =
            data.songs.firstOrNull()?.takeIf { isVip() }?.let { SongCoverFetcher(it, "", { null }) }
    }
}
