package com.norvitix.puremusic.e.d

import coil3.ImageLoader
import coil3.fetch.Fetcher
import coil3.request.Options
import com.norvitix.puremusic.b.a.b.SongCoverFetcher
import com.norvitix.puremusic.model.Artist

/** The artist's picture is its first song's artwork; made only for VIP. */
class ArtistCoverFetcherFactory(private val isVip: () -> Boolean) : Fetcher.Factory<Artist> {
    /**
     * Returns null when the artist has no songs or isVip is false, so other factories can serve
     * the request.
     */
    override fun create(data: Artist, options: Options, imageLoader: ImageLoader): Fetcher? =
        data.songs.firstOrNull()?.takeIf { isVip() }?.let { SongCoverFetcher(it, "", { null }) }
}
