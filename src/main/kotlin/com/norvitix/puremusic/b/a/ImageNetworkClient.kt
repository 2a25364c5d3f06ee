/*
 * Adapts Coil's network layer to the JDK HttpClient and adds the app's image fetch helpers.
 * executeRequest turns a Coil NetworkRequest into an HttpRequest, awaits the async send and hands
 * Coil a NetworkResponse with the whole body in memory. KeyedNetworkFetcherFactory wraps Coil's
 * network fetcher for http(s) Uris with a chosen disk cache key, and UriKeyer keys Uris by their
 * full string.
 */
package com.norvitix.puremusic.b.a

import coil3.ImageLoader
import coil3.Uri
import coil3.annotation.ExperimentalCoilApi
import coil3.decode.DataSource
import coil3.decode.ImageSource
import coil3.fetch.Fetcher
import coil3.fetch.SourceFetchResult
import coil3.key.Keyer
import coil3.network.ConcurrentRequestStrategy
import coil3.network.DeDupeConcurrentRequestStrategy
import coil3.network.NetworkClient
import coil3.network.NetworkFetcher
import coil3.network.NetworkHeaders
import coil3.network.NetworkRequest
import coil3.network.NetworkResponse
import coil3.network.NetworkResponseBody
import coil3.request.Options
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlinx.coroutines.future.await
import okio.Buffer
import okio.FileSystem

/** A fetch result over image bytes held in memory. */
fun bytesFetchResult(bytes: ByteArray, dataSource: DataSource = DataSource.DISK) =
    SourceFetchResult(ImageSource(Buffer().write(bytes), FileSystem.SYSTEM), null, dataSource)

/** Coil's network client on java.net.http, sending the app's user agent and headers. */
class ImageNetworkClient(
    private val client: HttpClient,
    private val userAgent: String,
    private val headers: Map<String, String>,
) : NetworkClient {
    override suspend fun <T> executeRequest(
        request: NetworkRequest,
        block: suspend (response: NetworkResponse) -> T,
    ): T {
        // The request carries no body, whatever method Coil asks for.
        val builder = HttpRequest.newBuilder(URI(request.url)).method(request.method, HttpRequest.BodyPublishers.noBody())
        // Order matters: Coil's headers are added first, then the app's headers replace any with
        // the same name, and User-Agent is set last so it overrides both.
        request.headers.asMap().forEach { (name, values) -> values.forEach { builder.header(name, it) } }
        headers.forEach { (name, value) -> builder.setHeader(name, value) }
        builder.setHeader("User-Agent", userAgent)
        // The send time and the time after the body has arrived become the response's request and
        // response millis.
        val sent = System.currentTimeMillis()
        // ofByteArray reads the full body into memory before block runs; await suspends rather
        // than blocking the thread.
        val response = client.sendAsync(builder.build(), HttpResponse.BodyHandlers.ofByteArray()).await()
        val responseHeaders = NetworkHeaders.Builder().apply {
            // Header names that start with a colon (pseudo-headers) are kept out of the headers
            // Coil sees.
            response.headers().map().filterKeys { !it.startsWith(":") }.forEach { (name, values) -> set(name, values) }
        }.build()
        return block(
            NetworkResponse(
                response.statusCode(), sent, System.currentTimeMillis(), responseHeaders,
                NetworkResponseBody(Buffer().write(response.body())), response
            )
        )
    }
}

/** Fetches http(s) Uris through Coil's network fetcher, cached under the given key. */
class KeyedNetworkFetcherFactory(
    private val factory: NetworkFetcher.Factory,
    private val key: (Uri, Options) -> String?,
) : Fetcher.Factory<Uri> {
    override fun create(data: Uri, options: Options, imageLoader: ImageLoader): Fetcher? {
        // Returns null for other schemes so Coil tries the next Uri factory.
        if (data.scheme != "http" && data.scheme != "https") return null
        // Only the disk cache key changes; when key returns null, the network fetcher falls back
        // to its own default key.
        return factory.create(data, options.copy(diskCacheKey = key(data, options)), imageLoader)
    }

    companion object {
        /** One network request for concurrent loads of the same image. */
        @OptIn(ExperimentalCoilApi::class)
        fun concurrentRequestStrategy(): ConcurrentRequestStrategy = DeDupeConcurrentRequestStrategy()
    }
}

class UriKeyer : Keyer<Uri> {
    /**
     * The full Uri string, query included, is the cache key.
     */
    override fun key(data: Uri, options: Options): String = data.toString()
}
