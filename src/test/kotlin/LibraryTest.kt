/*
 * Checks that adding a music folder through either drive factory puts its audio files into the
 * shared AppRepository. The local test writes two WAVs and a text file, then passes the factory a
 * missing path, an empty path and the real folder. The net test serves one link page from an
 * HttpServer on localhost. Both tests poll repo.songs through TestApp.waitFor instead of reading
 * it once after onAddClick.
 */
import com.norvitix.puremusic.AppRepository
import com.norvitix.puremusic.desktop.DesktopJVMLocalFileDriveFactory
import com.norvitix.puremusic.drive.m.NetDriveFactory
import com.norvitix.puremusic.media.compose.feature.root.FileSource
import com.norvitix.puremusic.media.h.MediaDatabase
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.http.HttpClient
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LibraryTest {
    /**
     * Reading TestApp.dir runs TestApp's init on first access, so settings, database and caches
     * exist before the repository is used.
     */
    private val dir = TestApp.dir
    private val repo = AppRepository.getInstance()

    @Test
    fun localFolderReachesRepositoryAndDatabase() {
        TestApp.wav(File(dir, "local/First Track.wav"), 0.2)
        TestApp.wav(File(dir, "local/sub/second.wav"), 0.2)
        File(dir, "local/notes.txt").writeText("not audio")
        val factory = DesktopJVMLocalFileDriveFactory()
        // The bad paths come first, so the test passes only if they throw nothing and the real
        // folder after them is still scanned.
        factory.onAddClick(FileSource(File(dir, "missing").path))
        factory.onAddClick(FileSource(""))
        factory.onAddClick(FileSource(File(dir, "local").path))
        // The repository is a singleton shared with the other tests, so only these two titles are
        // kept. takeIf yields null until both are present, which keeps waitFor polling. The titles
        // are file names without extension, taken from both the folder and its subfolder.
        val titles = TestApp.waitFor { repo.songs.map { it.title }.filter { it == "First Track" || it == "second" }.takeIf { it.size == 2 } }
        assertEquals(setOf("First Track", "second"), titles.toSet())
        assertTrue(repo.songs.none { it.uri.endsWith("notes.txt") })
        // Every song with driveType 1 in the repository must also be stored in MediaDatabase.
        assertTrue(MediaDatabase.songs().map { it.uri }.containsAll(repo.songs.filter { it.driveType == 1 }.map { it.uri }))
        assertTrue(repo.albums().any { album -> album.songs.any { it.title == "second" } })
    }

    @Test
    fun httpFolderAddsTheAudioFilesItLinks() {
        // Port 0 lets the system pick a free port, which is read back from server.address.port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/music/") {
            // The page links an encoded mp3, a jpg and a root-relative flac. Only the two audio
            // links should be added, each resolved against the page URL.
            val page = """<a href="Net%20Song.mp3">x</a> <a href="cover.jpg">y</a> <a href="/other/b.flac">z</a>"""
            it.sendResponseHeaders(200, page.length.toLong())
            it.responseBody.use { body -> body.write(page.toByteArray()) }
        }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            NetDriveFactory(HttpClient.newHttpClient()).onAddClick(FileSource("$base/music/"))
            val added = TestApp.waitFor { repo.songs.filter { it.uri.startsWith(base) }.takeIf { it.size == 2 } }
            // The uri keeps %20 but the title is decoded to "Net Song". "/other/b.flac" resolves
            // from the host root, not from /music/.
            assertEquals(listOf("$base/music/Net%20Song.mp3" to "Net Song", "$base/other/b.flac" to "b"), added.map { it.uri to it.title })
            assertTrue(added.all { it.driveType == 19 })
        } finally {
            // This sits in finally so the port is freed even when an assertion fails.
            server.stop(0)
        }
    }
}
