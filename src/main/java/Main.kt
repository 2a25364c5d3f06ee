/*
 * Desktop entry point that starts the music player, prepares its services and runs the Compose
 * application with the main window, the tray icon and the optional desktop lyric. On Windows it
 * first registers the deep-link URL schemes for the current user and keeps a single running
 * process: a later launch sends its links over a loopback socket to the first process and then
 * exits. Links that arrive before the root component exists wait in `pendingLaunchUris`; they are
 * replayed once `onDeepLinkUris` is set. `proxyWindowManager` is created before any window exists
 * and gets its platform manager when the window first composes. `darkMode` and `uiContentScale`
 * are fed by settings and OS listeners and read by `AppContent`.
 */
import androidx.compose.foundation.Image
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import coil3.ImageLoader
import coil3.PlatformContext
import coil3.Uri
import coil3.annotation.ExperimentalCoilApi
import coil3.compose.setSingletonImageLoaderFactory
import coil3.disk.DiskCache
import coil3.memory.MemoryCache
import coil3.network.NetworkFetcher
import com.arkivanov.decompose.DefaultComponentContext
import com.arkivanov.decompose.extensions.compose.lifecycle.LifecycleController
import com.arkivanov.decompose.extensions.compose.subscribeAsState
import com.arkivanov.decompose.value.MutableValue
import com.arkivanov.essenty.lifecycle.Lifecycle
import com.arkivanov.essenty.lifecycle.LifecycleRegistry
import com.arkivanov.essenty.statekeeper.SerializableContainer
import com.arkivanov.essenty.statekeeper.StateKeeperDispatcher
import com.norvitix.lib.kmp.kv.KVSettings
import com.norvitix.lib.metadata.CharsetDetectorFactory
import com.norvitix.puremusic.AppRepository
import com.norvitix.puremusic.DesktopRootComponent
import com.norvitix.puremusic.RootContent
import com.norvitix.puremusic.b.a.ImageNetworkClient
import com.norvitix.puremusic.desktop.DesktopGlobalShortcutManager
import com.norvitix.puremusic.desktop.DesktopJVMLocalFileDriveFactory
import com.norvitix.puremusic.desktop.DesktopLyricController
import com.norvitix.puremusic.desktop.DesktopLyricWindow
import com.norvitix.puremusic.desktop.DesktopMenuLyric
import com.norvitix.puremusic.b.a.KeyedNetworkFetcherFactory
import com.norvitix.puremusic.b.a.UriKeyer
import com.norvitix.puremusic.b.a.b.SongCoverFetcher
import com.norvitix.puremusic.b.a.b.SongKeyer
import com.norvitix.puremusic.drive.DriveFileResolver
import com.norvitix.puremusic.drive.DriveRegistry
import com.norvitix.puremusic.drive.m.DriveFileFetcher
import com.norvitix.puremusic.drive.m.NetDriveFactory
import com.norvitix.puremusic.e.AlbumCoverFetcher
import com.norvitix.puremusic.e.AlbumKeyer
import com.norvitix.puremusic.e.ArtistKeyer
import com.norvitix.puremusic.e.d.ArtistCoverFetcherFactory
import com.norvitix.puremusic.e.h.WindowsThumbnailFetcherFactory
import com.norvitix.puremusic.media.compose.c.AppInsets
import com.norvitix.puremusic.media.compose.c.AppTheme
import com.norvitix.puremusic.media.compose.c.LightAppColors
import com.norvitix.puremusic.media.compose.c.LocalAppInsets
import com.norvitix.puremusic.media.compose.c.LocalUiContentScale
import com.norvitix.puremusic.media.compose.c.UiContentScale
import com.norvitix.puremusic.media.compose.d.Platform
import com.norvitix.puremusic.media.compose.d.getAppDataDir
import com.norvitix.puremusic.media.compose.d.noRippleClickable
import com.norvitix.puremusic.media.compose.feature.root.RootChildFactory
import com.norvitix.puremusic.media.compose.feature.vip.VipManager
import com.norvitix.puremusic.media.compose.feature.vip.server.ServerVipManager
import com.norvitix.puremusic.media.d.EventBus
import com.norvitix.puremusic.media.d.EventListener
import com.norvitix.puremusic.media.g.DesktopSettingsFactory
import com.norvitix.puremusic.media.h.MediaDatabase
import com.norvitix.puremusic.media.h.MusicController
import com.norvitix.puremusic.media.h.PlaylistDatabase
import com.norvitix.puremusic.media.i.PlayQueueStore
import com.norvitix.puremusic.media.k.SettingsStore
import com.norvitix.puremusic.media.k.rememberSettingState
import com.norvitix.puremusic.media.util.AppPaths
import com.norvitix.puremusic.media.util.AppVersion
import com.norvitix.puremusic.media.util.ArtworkCache
import com.norvitix.puremusic.media.util.HttpClients
import com.norvitix.puremusic.media.util.LyricCache
import com.norvitix.puremusic.media.util.LyricSearchApi
import com.norvitix.puremusic.media.util.LyricUtilV2
import com.norvitix.puremusic.media.util.MetadataReader
import com.norvitix.puremusic.media.util.SystemInfo
import com.norvitix.puremusic.media.util.currentOsType
import com.norvitix.puremusic.model.Album
import com.norvitix.puremusic.model.Artist
import com.norvitix.puremusic.model.Song
import com.norvitix.puremusic.player.PlaybackController
import com.norvitix.puremusic.player.PlayerWrapper
import com.norvitix.puremusic.player.VlcPlayer
import com.norvitix.puremusic.resources.Res
import com.norvitix.puremusic.resources.exit
import com.norvitix.puremusic.resources.ic_tray
import com.norvitix.puremusic.resources.ic_window_close
import com.norvitix.puremusic.resources.ic_window_maximize
import com.norvitix.puremusic.resources.ic_window_minimize
import com.norvitix.puremusic.util.AppInitializer
import com.norvitix.puremusic.util.AppLifecycleExtension
import com.norvitix.puremusic.util.DeviceUtil
import com.norvitix.puremusic.util.LocaleTextProvider
import com.norvitix.puremusic.util.LogUtil
import com.norvitix.puremusic.util.MyLocale
import com.norvitix.puremusic.util.ServerConfig
import com.norvitix.puremusic.util.TextProvider
import com.norvitix.puremusic.util.UpdateChecker
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.WinDef
import dev.nucleusframework.composenativetray.tray.api.Tray
import io.github.aakira.napier.Napier
import java.awt.Button
import java.awt.Desktop
import java.awt.Dialog
import java.awt.FlowLayout
import java.awt.Frame
import java.awt.Label
import java.awt.Toolkit
import java.awt.desktop.OpenURIEvent
import java.io.File
import java.io.FileOutputStream
import java.net.BindException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.util.Locale
import javax.swing.SwingUtilities
import kotlin.system.exitProcess
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromStream
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import org.jetbrains.skiko.SystemTheme
import org.jetbrains.skiko.currentSystemTheme
import theme.OSThemeDetector
import uk.co.caprica.vlcj.factory.discovery.NativeDiscovery

/**
 * Resolved against the working directory, because `File` is given this bare name in
 * `tryRestoreStateFromFile`.
 */
private const val SAVED_STATE_FILE_NAME = "saved_state.dat"

/**
 * Fixed loopback port. The first process listens on it, and a later launch that cannot bind it
 * knows another instance is running.
 */
private const val SINGLE_INSTANCE_PORT = 43675
/**
 * Schemes accepted as deep links, compared after lowercasing. The same set is written to the
 * Windows registry, so both places always match.
 */
private val DEEP_LINK_SCHEMES = setOf("puremusic", "vidhub")

// Operating system types as reported by SystemInfo.getOsType()
private const val OS_TYPE_MAC = 3
private const val OS_TYPE_WINDOWS = 4

/**
 * Returns null for anything that is not a deep link. A string that `URI` cannot parse, such as
 * `C:\a.mp3` with its backslash, throws inside `runCatching` and gives null. A plain relative path
 * such as `song.mp3` parses but has no scheme, so it also gives null.
 */
private fun toDeepLinkUriOrNull(value: String): URI? {
    val uri = runCatching { URI(value) }.getOrNull() ?: return null
    val scheme = uri.scheme?.lowercase() ?: return null
    if (scheme !in DEEP_LINK_SCHEMES) {
        return null
    }
    return uri
}

/**
 * Drops every argument that is not a deep link, so ordinary file paths in `args` never reach the
 * URI handler.
 */
private fun toDeepLinkUris(args: Array<String>): List<URI> {
    return args.mapNotNull { toDeepLinkUriOrNull(it) }
}

/**
 * Escapes a value for a quoted string in a .reg file. Backslashes must be doubled before quotes
 * are escaped; in the reverse order the backslash added before each quote would be doubled again.
 * For example, `C:\App\x.exe` becomes `C:\\App\\x.exe`.
 */
private fun toRegFileValue(value: String): String {
    return value
        .replace("\\", "\\\\")
        .replace("\"", "\\\"")
}

/**
 * Prefers the absolute `reg.exe` under `%SystemRoot%\System32`. If that variable is unset or
 * blank, or the file is not there, it falls back to a bare `reg` resolved through PATH.
 */
private fun getRegExePath(): String {
    val systemRoot = System.getenv("SystemRoot")
    if (!systemRoot.isNullOrBlank()) {
        val regExe = File(systemRoot, "System32\\reg.exe")
        if (regExe.exists()) {
            return regExe.absolutePath
        }
    }
    return "reg"
}

/**
 * Writes to stdout and appends to a fixed log file in the temp directory. Any error while
 * appending is swallowed, so logging can never throw into the registration code.
 */
private fun logWindowsDeepLinkRegister(message: String) {
    println(message)
    try {
        File(System.getProperty("java.io.tmpdir"), "puremusic-deep-link-register.log")
            .appendText(message + System.lineSeparator())
    } catch (_: Exception) {
    }
}

/**
 * Runs on every Windows launch and rewrites the same per-user keys each time, so they follow the
 * executable if it moves. It only acts when the process was started from an `.exe` other than
 * `java.exe` or `javaw.exe`, so a run under a plain JVM registers nothing. Each scheme gets the
 * empty "URL Protocol" marker, an icon taken from the executable at index 0, and an open command
 * that passes the link as `"%1"`. Windows then starts the program with the link as its first
 * argument, which `toDeepLinkUris(args)` picks up.
 */
private fun registerWindowsDeepLinkSchemes() {
    val processHandle = ProcessHandle.current()
    val executablePath = processHandle.info().command().orElse(null) ?: return
    if (!executablePath.endsWith(".exe", ignoreCase = true)) {
        return
    }

    val executableName = File(executablePath).name.lowercase(Locale.ROOT)
    if (executableName == "java.exe" || executableName == "javaw.exe") {
        return
    }

    val exePath = toRegFileValue(executablePath)
    // The header line must come first, followed by a blank line, or `reg import` rejects the file.
    val regFileContent = buildString {
        appendLine("Windows Registry Editor Version 5.00")
        appendLine()
        DEEP_LINK_SCHEMES.forEach { scheme ->
            appendLine("[HKEY_CURRENT_USER\\Software\\Classes\\$scheme]")
            appendLine("@=\"URL:$scheme Protocol\"")
            appendLine("\"URL Protocol\"=\"\"")
            appendLine()
            appendLine("[HKEY_CURRENT_USER\\Software\\Classes\\$scheme\\DefaultIcon]")
            appendLine("@=\"\\\"$exePath\\\",0\"")
            appendLine()
            appendLine("[HKEY_CURRENT_USER\\Software\\Classes\\$scheme\\shell\\open\\command]")
            appendLine("@=\"\\\"$exePath\\\" \\\"%1\\\"\"")
            appendLine()
        }
    }

    val regFile = File.createTempFile("puremusic-deep-link", ".reg")
    try {
        FileOutputStream(regFile).use { output ->
            // UTF-16 LE byte order mark, followed by the UTF-16 LE content.
            output.write(byteArrayOf(0xFF.toByte(), 0xFE.toByte()))
            output.write(regFileContent.toByteArray(Charsets.UTF_16LE))
        }

        // `redirectErrorStream(true)` merges stderr into stdout, so one read drains both. The
        // output is read to the end before `waitFor`, so the child cannot block on a full pipe.
        val process = ProcessBuilder(getRegExePath(), "import", regFile.absolutePath)
            .redirectErrorStream(true)
            .start()
        val output = process.inputStream.bufferedReader().readText()
        val exitCode = process.waitFor()
        if (exitCode != 0) {
            logWindowsDeepLinkRegister("Register Windows deep link schemes failed: exitCode=$exitCode, output=$output")
        }
    } catch (e: Exception) {
        logWindowsDeepLinkRegister("Register Windows deep link schemes failed: ${e.message}")
    } finally {
        // Runs on success, non-zero exit and exception alike, so the temporary .reg file is never
        // left behind.
        regFile.delete()
    }
}

/**
 * Returns true when this process holds the port and is the single instance, and false when another
 * instance already holds it. Only `BindException` is taken to mean "another instance"; any other
 * failure to open the server socket propagates to the caller.
 */
private fun ensureSingleInstance(
    launchUris: List<URI>,
    onActivate: (List<URI>) -> Unit
): Boolean {
    // Binds to loopback only, so the port cannot be reached from other machines. The socket is
    // kept open for the life of the process, so the port stays taken.
    val serverSocket = try {
        ServerSocket(SINGLE_INSTANCE_PORT, 50, InetAddress.getLoopbackAddress())
    } catch (_: BindException) {
        try {
            // Sends the links one per line and closes the socket, which ends the stream that the
            // first process reads. An empty list still connects and sends zero bytes, so the first
            // process still runs `onActivate` and brings its window forward.
            Socket(InetAddress.getLoopbackAddress(), SINGLE_INSTANCE_PORT).use { socket ->
                socket.getOutputStream().write(
                    launchUris.joinToString("\n") { it.toString() }.toByteArray(Charsets.UTF_8)
                )
            }
        } catch (_: Exception) {
            // Best effort: even if forwarding fails, keep only one process.
        }
        return false
    }

    // Accept loop of the first process. Each connection is read to end of stream, and each line is
    // filtered through `toDeepLinkUriOrNull`, so blank or foreign lines are dropped.
    Thread {
        while (!Thread.interrupted()) {
            try {
                val parsedUris = serverSocket.accept().use { client ->
                    val content = client.getInputStream().readBytes().toString(Charsets.UTF_8)
                    content
                        .lineSequence()
                        .mapNotNull(::toDeepLinkUriOrNull)
                        .toList()
                }
                // `onActivate` runs on the AWT event thread, never on this socket thread, so the
                // code it touches in `main` needs no extra locking.
                SwingUtilities.invokeLater {
                    onActivate(parsedUris)
                }
            } catch (_: Exception) {
                // Ignore failed connections.
            }
        }
    }.apply {
        // Daemon thread, so the blocking `accept` never keeps the JVM alive after the application
        // exits.
        isDaemon = true
        start()
    }

    return true
}

fun main(args: Array<String>) {
    // Makes JNA load its bundled native library instead of one installed on the system.
    System.setProperty("jna.nosys", "true")
    val osType = SystemInfo.getOsType()
    val isWindows = osType == OS_TYPE_WINDOWS
    val proxyWindowManager = ProxyWindowManager()
    // Stays null until the root component exists. Until then, forwarded links are queued in
    // `pendingLaunchUris`.
    var onDeepLinkUris: ((List<URI>) -> Unit)? = null
    val pendingLaunchUris = toDeepLinkUris(args).toMutableList()

    // The single-instance check and the scheme registration only run on Windows. On other
    // platforms, several processes can start side by side.
    if (isWindows) {
        registerWindowsDeepLinkSchemes()
        // This callback brings the window forward even when no links were forwarded, so launching
        // the program a second time shows the running instance.
        val shouldExit = !ensureSingleInstance(pendingLaunchUris) { uris ->
            if (uris.isNotEmpty()) {
                val handler = onDeepLinkUris
                if (handler != null) {
                    handler(uris)
                } else {
                    pendingLaunchUris.addAll(uris)
                }
            }
            proxyWindowManager.forceOpen()
        }

        if (shouldExit) {
            exitProcess(0)
        }
    }

    // Any uncaught exception opens an AWT dialog with the exception class, its message and one
    // label per stack frame, and also prints the trace to stderr.
    Thread.setDefaultUncaughtExceptionHandler { _, e ->
        val frame = Frame()
        val dialog = Dialog(frame, "Error")
        val err = "${e.javaClass.name}:${e.message}"
        dialog.layout = FlowLayout()
        dialog.add(Label(err))
        for (s in e.stackTrace) {
            dialog.add(Label(s.toString()))
        }
        val ok = Button("OK")
        ok.addActionListener {
            dialog.dispose()
            frame.dispose()
        }
        dialog.add(ok);
        dialog.setSize(300, 300)
        dialog.isVisible = true
        e.printStackTrace()
    }

    // Tells VLC where to look for its native libraries, using the macOS and Windows discoverers.
    VlcPlayer.registerVlcDiscover(
        NativeDiscovery(
            MacOsVlcDiscoverer(),
            WinOsVlcDiscoverer()
        )
    )

    val auto = object : LyricUtilV2.AutoSongTranslate {
        override fun translate(text: String, onState: (LyricUtilV2.AutoSongTranslate.TranslateResult) -> Unit) {
            if (text.isBlank()) {
                onState(LyricUtilV2.AutoSongTranslate.TranslateResult.Success(text))
                return
            }
            onState(LyricUtilV2.AutoSongTranslate.TranslateResult.Loading)
            onState(LyricUtilV2.AutoSongTranslate.TranslateResult.Success(text))
        }
    }

    // Installed before any setting below is read.
    KVSettings.initFactory(DesktopSettingsFactory)
    val lifecycle = LifecycleRegistry()
    // Starts from the saved Decompose state when the file can be decoded; otherwise the state is
    // null and the app starts fresh.
    val stateKeeper = StateKeeperDispatcher(tryRestoreStateFromFile())
    val componentContext = DefaultComponentContext(
        lifecycle = lifecycle,
        stateKeeper = stateKeeper,
    )

    // Captured before any override, so that switching the language back to "auto" later can
    // restore the system locale.
    val systemLocale = Locale.getDefault()
    val language = SettingsStore.language
    // Any value other than "auto" is taken as a BCP 47 tag: "de" becomes
    // `Locale.forLanguageTag("de")` and becomes the JVM default.
    if (language != "auto") {
        Locale.setDefault(Locale.forLanguageTag(language))
    }
    SettingsStore.settings.addStringListener("language", "auto") { newValue ->
        if (newValue == "auto") {
            LogUtil.d("Main", "systemLocale: ${systemLocale.toLanguageTag()}")
            Locale.setDefault(systemLocale)
        } else {
            Locale.setDefault(Locale.forLanguageTag(newValue))
        }
    }

    AppLifecycleExtension.getInstance().setAppLifecycleEnabled(true)

    // Created after the locale is settled, so the text provider starts with the chosen language.
    TextProvider.setDefault(LocaleTextProvider(arrayListOf(MyLocale.getLocale())))

    MetadataReader.setCharsetDetectorFactory(object : CharsetDetectorFactory {
        override fun create() = JvmCharsetDetector()
    })
    AppInitializer.init()

    val vipManager = ServerVipManager(
        DeviceUtil.getDeviceId(),
        "https://apis.example",
        "4",
        AppVersion.getVersionCode(),
        HttpClients.getClient(),
        AppVersion.getVersionName(),
        true
    )
    // Built through `runOnUiThread` before any deep link is handled, because the link handler
    // below calls `rootComponent.onIntent`.
    val rootComponent = runOnUiThread {
        DesktopRootComponent(
            RootChildFactory(),
            vipManager,
            componentContext,
            "",
        )
    }
    DesktopRootComponent.instance = rootComponent

    val appDataDir = getAppDataDir()
    MediaDatabase.init(appDataDir)
    ArtworkCache.init(appDataDir)
    PlaylistDatabase.init(appDataDir)
    LyricCache.init(appDataDir)
    // The condition is passed as a lambda rather than a value, so it is read when the callee
    // invokes it and not fixed at startup.
    LyricUtilV2.init(appDataDir, auto) {
        ServerConfig.isVip(vipManager) && SettingsStore.enableHighSongLyric
    }

    val httpClient = HttpClients.getClient()
    // The flag is true when the current locale string contains "zh".
    LyricSearchApi.init(httpClient, MyLocale.getLocale().contains("zh"))

    DriveRegistry.register(0, DesktopJVMLocalFileDriveFactory())
    DriveRegistry.register(0, NetDriveFactory(httpClient))
    DriveFileResolver.setAppName("CottonMusic")
    DriveFileResolver.register(19, object : DriveFileResolver() {})

    // The VLC player starts with the saved volume and audio output.
    val player = PlayerWrapper(VlcPlayer(SettingsStore.playerVolume, SettingsStore.audioOutput))
    val playbackController = PlaybackController(
        vipManager,
        player,
        PlayQueueStore.getInstance(),
        AppRepository.getInstance()
    )
    // The controller is registered as a player listener, so player events reach it. It is also
    // published as the global `MusicController`.
    player.addListener(playbackController)
    MusicController.setInstance(playbackController)
    // The controller is released when the root component is destroyed.
    rootComponent.lifecycle.subscribe(object : Lifecycle.Callbacks {
        override fun onDestroy() {
            playbackController.release()
        }
    })

    // Each link is handled on its own. If one link throws, the error is logged and the remaining
    // links are still opened.
    onDeepLinkUris = { launchUris ->
        launchUris.forEach { launchUri ->
            try {
                Napier.d("Open URI: $launchUri")
                rootComponent.onIntent(launchUri)
            } catch (e: Exception) {
                Napier.e("Open URI failed: $launchUri", e)
            }
        }
    }
    // Links that arrived before the handler existed, from args or from forwarded activations, are
    // replayed once in order and then cleared so they are not handled twice. This runs on the AWT
    // event thread, where forwarded activations arrive, so none is added between copy and clear.
    runOnUiThread {
        if (pendingLaunchUris.isNotEmpty()) {
            onDeepLinkUris?.invoke(pendingLaunchUris.toList())
            pendingLaunchUris.clear()
        }
    }

    try {
        // Platforms that deliver links through AWT `Desktop` events instead of program arguments
        // reach the same handler. Where the action is unsupported, the exception is caught and
        // only a message is printed.
        Desktop.getDesktop().setOpenURIHandler { event: OpenURIEvent ->
            onDeepLinkUris?.invoke(listOf(event.uri))
        }
    } catch (_: UnsupportedOperationException) {
        println("setOpenURIHandler is unsupported")
    }

    // The fallback size is 70% of the screen; see `getPreferredWindowSize`.
    val (preferredWidth, preferredHeight) = getPreferredWindowSize()

    val windowSettings = DesktopRootComponent.windowSettings()
    // -1 means "never saved". Both the width and the height must have been saved before the stored
    // size is used.
    val startupWindowWidth = windowSettings.getFloat("width", -1f)
    val startupWindowHeight = windowSettings.getFloat("height", -1f)
    val hasCustomStartupWindowSize = startupWindowWidth != -1f && startupWindowHeight != -1f

    // Built once, outside composition, and reused by the image loader factory. Its size limit
    // comes from settings.
    val diskCache = DiskCache.Builder()
        .directory(AppPaths.imageCacheDir())
        .maxSizeBytes(SettingsStore.imageCacheSize)
        .build()

    UpdateChecker.init(HttpClients.getClient())

    // Starts from the saved color scheme. A theme-changed event recomputes it from settings; the
    // OS detector, when `create` returns one, sets it to the OS value directly.
    val darkMode = MutableValue(syncDarkModeValue())
    EventBus.register("EVENT_THEME_CHANGED", object : EventListener {
        override fun onEvent(data: Any?) {
            darkMode.value = syncDarkModeValue()
        }
    })
    // listen theme change
    val darkModeListener = OSThemeDetector.create()
    darkModeListener?.registerListener(object : OSThemeDetector.Observer {
        override fun onChanged(isDarkMode: Boolean) {
            darkMode.value = isDarkMode
        }
    })

    val uiContentScale = MutableValue(UiContentScale(SettingsStore.uiContentScale))
    // A null value is ignored, so the previous scale stays in place.
    SettingsStore.settings.addFloatOrNullListener("uiContentScale") {
        it?.let { scale ->
            uiContentScale.value = UiContentScale(scale)
        }
    }
    application(exitProcessOnExit = true) {
        // Global shortcuts run while the application composition exists and are stopped when it is
        // disposed.
        DisposableEffect(Unit) {
            DesktopGlobalShortcutManager.start()

            onDispose {
                DesktopGlobalShortcutManager.stop()
            }
        }
        setSingletonImageLoaderFactory { context ->
            generateImageLoader(context, diskCache, vipManager)
        }
        // Closing the window only hides it. The process keeps running until `exitApplication` is
        // called, as from the tray's exit item.
        val isWindowVisible = remember { mutableStateOf(true) }
        val windowState = rememberWindowState(
            position = WindowPosition.Aligned(Alignment.Center),
            size = if (hasCustomStartupWindowSize) {
                DpSize(startupWindowWidth.dp, startupWindowHeight.dp)
            } else {
                DpSize(preferredWidth.dp, preferredHeight.dp)
            }
        )
        Window(
            onCloseRequest = { isWindowVisible.value = false },
            state = windowState,
            visible = isWindowVisible.value,
            title = "",
            icon = painterResource(DesktopRootComponent.appIcon()),
            undecorated = isWindows,
        ) {
            // On macOS the content extends under a transparent title bar and the title is hidden.
            // This is why `AppContent` reserves a 24dp top inset there.
            if (osType == OS_TYPE_MAC) {
                window.rootPane.apply {
                    rootPane.putClientProperty("apple.awt.fullWindowContent", true)
                    rootPane.putClientProperty("apple.awt.transparentTitleBar", true)
                    rootPane.putClientProperty("apple.awt.windowTitleVisible", false)
                }
            }
            // Collection restarts only if `windowState` changes. `distinctUntilChanged` skips
            // writes when the size is unchanged. Sizes are stored in dp under the same keys that
            // are read at startup.
            LaunchedEffect(windowState) {
                // Persist the window size for the next launch.
                snapshotFlow { windowState.size }
                    .distinctUntilChanged()
                    .collect { size ->
                        windowSettings.putFloat("width", size.width.value)
                        windowSettings.putFloat("height", size.height.value)
                    }
            }
            // On Windows the window is undecorated, so the app draws its own title bar and buttons
            // and uses the native handle directly.
            if (isWindows) {
                // The HWND is rebuilt only when the AWT window changes, and the window procedure
                // only when the HWND changes.
                val hwnd = remember(window) {
                    WinDef.HWND(Pointer(window.windowHandle))
                }
                val windowProc = remember(hwnd) { CustomWindowProcedure(hwnd) }

                // `remember` makes `setWindowManager` run when this window first composes, not on
                // every recomposition.
                remember(proxyWindowManager) {
                    proxyWindowManager.setWindowManager(
                        WinWindowManager(windowState, window, isWindowVisible, hwnd)
                    )
                }

                // Connects the Decompose lifecycle to the window's state and focus.
                LifecycleController(lifecycle, windowState, LocalWindowInfo.current)
                // The top 18dp is a drag strip for moving the window. The buttons sit at the right
                // edge, 8dp down, inside the 32dp top inset that `AppContent` reserves for a
                // custom title bar.
                AppContent(
                    useCustomTitleBar = true,
                    rootComponent = rootComponent,
                    darkMode = darkMode,
                    uiContentScale = uiContentScale,
                    titleBar = {
                        WindowDraggableArea(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(18.dp)
                        )
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 8.dp)
                        ) {
                            Row(modifier = Modifier.align(Alignment.CenterEnd)) {
                                Icon(
                                    painter = painterResource(Res.drawable.ic_window_minimize),
                                    contentDescription = null,
                                    modifier = Modifier
                                        .padding(start = 12.dp, end = 6.dp)
                                        .noRippleClickable {
                                            proxyWindowManager.minimize(true)
                                        },
                                    tint = MaterialTheme.colorScheme.onBackground
                                )
                                Icon(
                                    painter = painterResource(Res.drawable.ic_window_maximize),
                                    contentDescription = null,
                                    modifier = Modifier
                                        .padding(start = 6.dp, end = 6.dp)
                                        .noRippleClickable {
                                            // Toggles between maximized and floating. Any other
                                            // placement, such as fullscreen, switches to
                                            // maximized.
                                            if (windowState.placement == WindowPlacement.Maximized) {
                                                windowState.placement = WindowPlacement.Floating
                                            } else {
                                                windowState.placement = WindowPlacement.Maximized
                                            }
                                        },
                                    tint = MaterialTheme.colorScheme.onBackground
                                )
                                Icon(
                                    painter = painterResource(Res.drawable.ic_window_close),
                                    contentDescription = null,
                                    modifier = Modifier
                                        .padding(start = 6.dp, end = 12.dp)
                                        .noRippleClickable {
                                            proxyWindowManager.close()
                                        },
                                    tint = MaterialTheme.colorScheme.onBackground
                                )
                            }
                        }
                    }
                )
            } else {
                remember(proxyWindowManager) {
                    proxyWindowManager.setWindowManager(
                        MacWindowManager(windowState, window, isWindowVisible)
                    )
                }
                LifecycleController(lifecycle, windowState, LocalWindowInfo.current)
                AppContent(
                    useCustomTitleBar = false,
                    rootComponent = rootComponent,
                    darkMode = darkMode,
                    uiContentScale = uiContentScale
                )
            }
        }

        // The tray icon exists only on Windows. It is tinted light gray when the system is dark
        // and in the light icon color otherwise. Clicking it reopens the window. The exit item
        // stops the global shortcuts before ending the application.
        if (isWindows) {
            val isDarkTheme = isSystemInDarkTheme()
            val trayIcon = painterResource(Res.drawable.ic_tray)
            val exitText = stringResource(Res.string.exit)
            Tray(
                iconContent = {
                    Image(
                        painter = trayIcon,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        colorFilter = ColorFilter.tint(
                            if (isDarkTheme) Color.LightGray else LightAppColors.icon
                        )
                    )
                },
                tooltip = "Menu",
                primaryAction = {
                    proxyWindowManager.forceOpen()
                },
                menuContent = {
                    Divider()
                    Item(exitText, onClick = {
                        DesktopGlobalShortcutManager.stop()
                        exitApplication()
                    })
                }
            )
        }

        // Runs once per `rootComponent`, showing the main window when the application starts.
        LaunchedEffect(rootComponent) {
            proxyWindowManager.forceOpen()
        }

        // When the setting turns off, the block leaves composition and `onDispose` stops the lyric
        // controller. When it turns on again, the controller restarts. macOS shows the lyric in
        // the menu bar; other systems use a separate lyric window.
        val desktopLyricEnabled = rememberSettingState(SettingsStore.desktopLyricKey, false)
        if (desktopLyricEnabled.value) {
            DisposableEffect(Unit) {
                DesktopLyricController.start()

                onDispose {
                    DesktopLyricController.stop()
                }
            }
            if (SystemInfo.getOsType() == OS_TYPE_MAC) {
                DesktopMenuLyric(proxyWindowManager)
            } else {
                DesktopLyricWindow()
            }
        }
    }
}

/**
 * Top insets are 32dp with the custom title bar, 24dp on macOS and 0 otherwise. They are converted
 * to pixels with the density from before scaling. The provided density is then multiplied by the
 * content scale while the font scale stays the same: density 1.5 with scale 1.2 gives 1.8, so
 * every dp grows by 20%. `titleBar` is invoked after `RootContent` inside the same theme, so its
 * icons take the theme's `onBackground` color.
 */
@Composable
private fun AppContent(
    useCustomTitleBar: Boolean,
    rootComponent: DesktopRootComponent,
    darkMode: MutableValue<Boolean>,
    uiContentScale: MutableValue<UiContentScale>,
    titleBar: (@Composable () -> Unit)? = null,
) {
    val density = LocalDensity.current
    val topInset = if (useCustomTitleBar) {
        with(density) { 32.dp.roundToPx() }
    } else if (Platform.isMac()) {
        with(density) { 24.dp.roundToPx() }
    } else {
        0
    }
    val appInsets = AppInsets(topInset, 0, 0, 0)
    val contentScale = uiContentScale.subscribeAsState()
    CompositionLocalProvider(LocalUiContentScale provides contentScale.value) {
        CompositionLocalProvider(
            LocalAppInsets provides appInsets,
            LocalDensity provides Density(
                LocalDensity.current.density * contentScale.value.scale,
                LocalDensity.current.fontScale
            )
        ) {
            AppTheme(darkMode.subscribeAsState().value) {
                RootContent(rootComponent)
                titleBar?.invoke()
            }
        }
    }
}

/**
 * Color scheme setting: 0 is light and 1 is dark. 2 follows the system theme as read at the time
 * of the call. Any other value falls back to light.
 */
fun syncDarkModeValue(): Boolean {
    return when (SettingsStore.colorScheme) {
        0 -> false
        1 -> true
        2 -> currentSystemTheme == SystemTheme.DARK
        else -> false
    }
}

/**
 * Takes 70% of each screen dimension and truncates: a 1920×1080 screen gives 1344×756. `main` uses
 * these numbers directly as dp.
 */
fun getPreferredWindowSize(): Pair<Int, Int> {
    val screenSize = Toolkit.getDefaultToolkit().screenSize
    val width = (screenSize.width * 0.7f).toInt()
    val height = (screenSize.height * 0.7f).toInt()
    return width to height
}

/**
 * Song, Artist and Album each get their own keyer and cover fetcher. For Uri data, the key comes
 * from `uriKeyer`, which the network fetcher wrapper also uses. The Uri fetchers are registered in
 * this order: keyed network fetcher, drive file fetcher and, only on Windows, the thumbnail
 * fetcher. The network client is built inside a lambda. The VIP check and token are also lambdas,
 * so they are read when a fetcher calls them and not when the loader is built. The memory cache is
 * limited to 20% of the memory that `maxSizePercent` measures for the context.
 */
@OptIn(ExperimentalCoilApi::class)
fun generateImageLoader(
    context: PlatformContext,
    diskCache: DiskCache,
    vipManager: VipManager
): ImageLoader {
    val uriKeyer = UriKeyer()
    val userAgent = ServerConfig.userAgent()
    val headers = ServerConfig.headers()
    val networkFetcherFactory = NetworkFetcher.Factory(
        networkClient = { ImageNetworkClient(HttpClients.getImageClient(), userAgent, headers) },
        concurrentRequestStrategy = { KeyedNetworkFetcherFactory.concurrentRequestStrategy() }
    )
    val keyedFetcherFactory = KeyedNetworkFetcherFactory(networkFetcherFactory) { uri, options ->
        uriKeyer.key(uri, options)
    }
    return ImageLoader.Builder(context)
        .memoryCache {
            MemoryCache.Builder()
                .maxSizePercent(context, 0.2)
                .build()
        }
        .diskCache { diskCache }
        .components {
            add(SongKeyer(), Song::class)
            add(ArtistKeyer(), Artist::class)
            add(AlbumKeyer(), Album::class)
            add(uriKeyer, Uri::class)
            add(keyedFetcherFactory, Uri::class)
            add(DriveFileFetcher.Factory(), Uri::class)
            add(SongCoverFetcher.Factory(userAgent) { ServerConfig.token(vipManager) }, Song::class)
            add(ArtistCoverFetcherFactory { vipManager.isVip() }, Artist::class)
            add(AlbumCoverFetcher.Factory { vipManager.isVip() }, Album::class)
            if (currentOsType() == OS_TYPE_WINDOWS) {
                add(WindowsThumbnailFetcherFactory(), Uri::class)
            }
        }
        .build()
}

/**
 * A missing file or a file that fails to decode gives null, so the app starts without restored
 * state. `inputStream()` is outside the `try`, so an error while opening an existing file
 * propagates.
 */
@OptIn(ExperimentalSerializationApi::class)
private fun tryRestoreStateFromFile(): SerializableContainer? {
    val file = File(SAVED_STATE_FILE_NAME)
    return if (file.exists()) {
        file.inputStream().use {
            try {
                Json.decodeFromStream(SerializableContainer.serializer(), it)
            } catch (e: Exception) {
                null
            }
        }
    } else {
        null
    }
}
