package com.norvitix.puremusic.drive.m

import coil3.ImageLoader
import coil3.Uri
import coil3.decode.DataSource
import coil3.decode.ImageSource
import coil3.fetch.Fetcher
import coil3.fetch.SourceFetchResult
import coil3.request.Options
import com.norvitix.puremusic.AppRepository
import com.norvitix.puremusic.b.a.bytesFetchResult
import com.norvitix.puremusic.drive.DriveFileResolver
import com.norvitix.puremusic.media.compose.feature.root.FileSource
import com.norvitix.puremusic.media.util.AUDIO_EXTENSIONS
import com.norvitix.puremusic.media.util.HttpClients
import com.norvitix.puremusic.model.Song
import com.norvitix.puremusic.util.DriveFactory
import java.io.File
import java.net.URI
import java.net.URLDecoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlin.concurrent.thread
import okio.FileSystem
import okio.Path.Companion.toOkioPath

/**
 * Captures the value of each quoted href attribute, with either quote style and in any case;
 * unquoted hrefs are not matched.
 */
private val HREF = Regex("""href\s*=\s*["']([^"']+)["']""", RegexOption.IGNORE_CASE)

/** Type 19: adding an http(s) folder adds the audio files its page links, as songs. */
class NetDriveFactory(private val httpClient: HttpClient) : DriveFactory(19) {
    override val isSupportQRLogin: Boolean
        get() = false

    override fun onAddClick(fileSource: Any) {
        // The cast requires a FileSource; any other source throws here, on the caller's thread.
        val url = (fileSource as FileSource).path.trim()
        thread(name = "net-drive") {
            val response = httpClient.send(HttpRequest.newBuilder(URI(url)).build(), HttpResponse.BodyHandlers.ofString())
            // Any status other than 200 adds nothing.
            if (response.statusCode() != 200) return@thread
            val songs = HREF.findAll(response.body())
                .map { response.uri().resolve(it.groupValues[1].replace(" ", "%20")) }
                .filter { it.path.substringAfterLast('.').lowercase() in AUDIO_EXTENSIONS }
                .map {
                    // The title is the decoded last path segment without its extension:
                    // My%20Song.mp3 gives My Song.
                    val name = URLDecoder.decode(it.rawPath.substringAfterLast('/'), Charsets.UTF_8)
                    Song(it.toString(), name.substringBeforeLast('.'), "", "", 0L, type)
                }
                .toList()
            // addSongs skips uris already stored or repeated within the page.
            AppRepository.getInstance().addSongs(songs)
        }
    }
}

/** Reads drive://<type>/<uri> through the resolver of that drive type. */
object DriveFileFetcher {
    class Factory : Fetcher.Factory<Uri> {
        override fun create(data: Uri, options: Options, imageLoader: ImageLoader): Fetcher? {
            if (data.scheme != "drive") return null
            val type = data.authority?.toIntOrNull() ?: return null
            // The target is resolved when the fetcher is made, before fetch runs.
            val target = DriveFileResolver.get(type).resolve(data.path.orEmpty().removePrefix("/"))
            return Fetcher {
                if (target.startsWith("http://") || target.startsWith("https://")) {
                    val request = HttpRequest.newBuilder(URI(target)).build()
                    // A blocking send inside the fetch that reads the whole image into memory.
                    bytesFetchResult(HttpClients.getClient().send(request, HttpResponse.BodyHandlers.ofByteArray()).body(), DataSource.NETWORK)
                } else {
                    // Anything that is not http(s) is read as a local file path.
                    SourceFetchResult(ImageSource(File(target).toOkioPath(), FileSystem.SYSTEM), null, DataSource.DISK)
                }
            }
        }
    }
}
