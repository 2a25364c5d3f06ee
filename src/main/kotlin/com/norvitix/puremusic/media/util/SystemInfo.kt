/*
 * Gives OS codes, the image cache folder and fixed version values, shares one HTTP client, and
 * keeps the client and language preference given for lyric search.
 */
package com.norvitix.puremusic.media.util

import com.norvitix.puremusic.media.compose.d.getAppDataDir
import java.net.http.HttpClient
import java.time.Duration
import okio.Path
import okio.Path.Companion.toOkioPath

/** 3 macOS, 4 Windows, 5 Linux, 0 anything else. */
fun currentOsType(): Int {
    // A missing os.name becomes an empty string, which maps to 0.
    val name = System.getProperty("os.name").orEmpty().lowercase()
    return when {
        name.startsWith("mac") -> 3
        name.startsWith("windows") -> 4
        name.contains("linux") -> 5
        else -> 0
    }
}

object SystemInfo {
    fun getOsType(): Int = currentOsType()
}

object AppPaths {
    fun imageCacheDir(): Path = getAppDataDir().resolve("image_cache").toOkioPath()
}

object AppVersion {
    fun getVersionCode(): Int = 1

    fun getVersionName(): String = "1.0.0"
}

object HttpClients {
    /**
     * Built on first use and then shared. It follows redirects except from https to http, and
     * waits at most 15 seconds to connect.
     */
    private val httpClient: HttpClient by lazy {
        HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(15))
            .build()
    }

    fun getClient(): HttpClient = httpClient

    /**
     * Images use the same client as every other request.
     */
    fun getImageClient(): HttpClient = httpClient
}

/** Online lyric search: its server is not rebuilt here, so it only keeps what it is given. */
object LyricSearchApi {
    var client: HttpClient? = null
        private set
    var preferChinese = false
        private set

    fun init(client: HttpClient, preferChinese: Boolean) {
        this.client = client
        this.preferChinese = preferChinese
    }
}
