/*
 * Checks the image loader from generateImageLoader with three kinds of data. A song whose file
 * carries embedded artwork loads. An album fails with a manager whose isVip is always false. An
 * http image loads, and its request carries ServerConfig's user agent. The test writes a small
 * PNG, embeds it in a generated WAV file and serves it from a local HTTP server.
 */
import coil3.PlatformContext
import coil3.disk.DiskCache
import coil3.request.ErrorResult
import coil3.request.ImageRequest
import coil3.request.SuccessResult
import com.norvitix.puremusic.drive.DriveFileResolver
import com.norvitix.puremusic.media.compose.feature.vip.server.ServerVipManager
import com.norvitix.puremusic.media.util.MetadataReader
import com.norvitix.puremusic.model.Album
import com.norvitix.puremusic.util.ServerConfig
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.http.HttpClient
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import okio.Path.Companion.toOkioPath
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.images.ArtworkFactory
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Test

class ImageLoaderTest {
    /**
     * An 8 by 8 black PNG is written for each test instance and used both as artwork and as the
     * served image.
     */
    private val png = File(TestApp.dir, "cover.png").apply {
        ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", this)
    }
    private val vipManager = ServerVipManager("id", "https://apis.example", "4", 1, HttpClient.newHttpClient(), "1.0.0", true)
    private val loader = run {
        // The user agent compared below starts with the app name set here.
        DriveFileResolver.setAppName("CottonMusic")
        val diskCache = DiskCache.Builder().directory(File(TestApp.dir, "images").toOkioPath()).build()
        generateImageLoader(PlatformContext.INSTANCE, diskCache, vipManager)
    }

    private fun load(data: Any) = runBlocking { loader.execute(ImageRequest.Builder(PlatformContext.INSTANCE).data(data).build()) }

    @Test
    fun songArtworkHttpImagesAndNoAlbumCoverWithoutVip() {
        val file = TestApp.wav(File(TestApp.dir, "art/with cover.wav"), 0.1)
        AudioFileIO.read(file).apply {
            // Embeds the PNG as artwork and commits it to the file, so readSong and the loader
            // find it.
            tagOrCreateAndSetDefault.setField(ArtworkFactory.createArtworkFromFile(png))
            commit()
        }
        val song = MetadataReader.readSong(file)
        assertInstanceOf(SuccessResult::class.java, load(song))
        assertInstanceOf(ErrorResult::class.java, load(Album(song.album, listOf(song))))

        var userAgent: String? = null
        // Port 0 lets the system pick a free port, which is read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/img.png") {
            // Records the header the loader sent, so it can be compared after the request returns.
            userAgent = it.requestHeaders.getFirst("User-Agent")
            val bytes = ByteArrayOutputStream().also { out -> png.inputStream().copyTo(out) }.toByteArray()
            it.sendResponseHeaders(200, bytes.size.toLong())
            it.responseBody.use { body -> body.write(bytes) }
        }
        server.start()
        try {
            assertInstanceOf(SuccessResult::class.java, load("http://127.0.0.1:${server.address.port}/img.png"))
            assertEquals(ServerConfig.userAgent(), userAgent)
        } finally {
            // Stops the server at once, even when an assertion failed, and frees the port.
            server.stop(0)
        }
    }
}
