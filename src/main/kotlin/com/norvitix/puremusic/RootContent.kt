/*
 * Draws the desktop UI in Compose: a chip row bound to the root component's stack, the active
 * screen below it, and a player bar. The Library screen reads the repository's observable song
 * list and starts playback through MusicController; the Settings screen writes to SettingsStore.
 * The player bar follows play state from EventBus and sends actions back to MusicController.
 * Adding a path goes to a drive factory from DriveRegistry, which later fills the repository.
 */
package com.norvitix.puremusic

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.arkivanov.decompose.extensions.compose.stack.Children
import com.arkivanov.decompose.extensions.compose.subscribeAsState
import com.norvitix.puremusic.drive.DriveRegistry
import com.norvitix.puremusic.media.compose.c.LocalAppInsets
import com.norvitix.puremusic.media.compose.feature.root.FileSource
import com.norvitix.puremusic.media.compose.feature.root.RootChild
import com.norvitix.puremusic.media.compose.feature.root.RootConfig
import com.norvitix.puremusic.media.d.EventBus
import com.norvitix.puremusic.media.d.EventListener
import com.norvitix.puremusic.media.h.MusicController
import com.norvitix.puremusic.media.k.SettingsStore
import com.norvitix.puremusic.media.k.rememberSettingState
import com.norvitix.puremusic.model.Song
import com.norvitix.puremusic.util.TextProvider
import javax.swing.JFileChooser

/**
 * Looks up display text by key from the default TextProvider on every call.
 */
private fun text(key: String) = TextProvider.getDefault().get(key)

/** The Library and Settings screens over the player bar. */
@Composable
fun RootContent(component: DesktopRootComponent) {
    // subscribeAsState recomposes this screen whenever the stack changes, so the selected chip
    // follows the active configuration.
    val stack by component.stack.subscribeAsState()
    // The inset is converted to dp with the current density before it is used as top padding.
    val top = with(LocalDensity.current) { LocalAppInsets.current.top.toDp() }
    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.padding(top = top)) {
            // A chip click only calls open; the selection shown comes back from the stack, not
            // from local state.
            Choices(listOf(text("library") to RootConfig.Library, text("settings") to RootConfig.Settings), stack.active.configuration) {
                component.open(it)
            }
            // weight(1f) gives the screen all the height left after the chips and the player bar,
            // which keeps the bar at the bottom.
            Box(Modifier.weight(1f)) {
                Children(stack) {
                    when (it.instance) {
                        is RootChild.Library -> LibraryScreen()
                        is RootChild.Settings -> SettingsScreen()
                    }
                }
            }
            PlayerBar()
        }
    }
}

/**
 * A chip is selected when its value equals selected, and a click only reports the value, so the
 * caller must change whatever selected is read from. The optional label takes a fixed 160dp column
 * so rows line up.
 */
@Composable
private fun <T> Choices(options: List<Pair<String, T>>, selected: T, label: String? = null, onSelect: (T) -> Unit) {
    Row(Modifier.padding(12.dp, 4.dp), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
        label?.let { Text(it, Modifier.width(160.dp)) }
        options.forEach { (name, value) ->
            FilterChip(selected = value == selected, onClick = { onSelect(value) }, label = { Text(name) })
        }
    }
}

/**
 * The model goes to Coil as it is, so a Song, Album, Artist or Uri is keyed and fetched by
 * whatever is registered for its type; the background shows while loading or when no image comes
 * back.
 */
@Composable
private fun Cover(model: Any, size: Dp) {
    AsyncImage(
        model, null,
        Modifier.size(size).clip(RoundedCornerShape(4.dp)).background(MaterialTheme.colorScheme.secondaryContainer),
        contentScale = ContentScale.Crop
    )
}

@Composable
private fun MediaRow(model: Any, title: String, subtitle: String, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(12.dp, 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Cover(model, 40.dp)
        Column(Modifier.padding(start = 12.dp)) {
            Text(title)
            Text(subtitle, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Does nothing when there is no controller yet; otherwise plays the list starting at index.
 */
private fun play(songs: List<Song>, index: Int) = MusicController.getInstance()?.play(songs, index)

/** Hands the path to the registered factory for it: http(s) to the net drive, else the local one. */
private fun addSource(path: String) {
    val type = if (path.startsWith("http://") || path.startsWith("https://")) 19 else 1
    DriveRegistry.get(0).firstOrNull { it.type == type }?.onAddClick(FileSource(path))
}

@Composable
private fun LibraryScreen() {
    val repo = AppRepository.getInstance()
    // The path and the tab index live only in this composition.
    var path by remember { mutableStateOf("") }
    var tab by remember { mutableStateOf(0) }
    Column {
        Row(Modifier.fillMaxWidth().padding(12.dp, 4.dp), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
            OutlinedTextField(path, { path = it }, Modifier.weight(1f), singleLine = true, placeholder = { Text(text("path_hint")) })
            Button({
                // Folders only; showOpenDialog blocks in a modal dialog, and a cancel leaves the
                // path unchanged.
                val chooser = JFileChooser().apply { fileSelectionMode = JFileChooser.DIRECTORIES_ONLY }
                if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) path = chooser.selectedFile.absolutePath
            }) { Text(text("browse")) }
            // Sends whatever the field holds, even an empty string; any new songs arrive later
            // through the repository.
            Button({ addSource(path) }) { Text(text("add")) }
        }
        Choices(listOf(text("songs") to 0, text("albums") to 1, text("artists") to 2), tab) { tab = it }
        // Reading the state list subscribes this screen to it, and the copy keeps the indexes
        // passed to play in line with the rows shown.
        val songs = repo.songs.toList()
        LazyColumn {
            when (tab) {
                0 -> itemsIndexed(songs) { index, song -> MediaRow(song, song.title, song.artist) { play(songs, index) } }
                // Albums and artists play from their first song; an empty name shows the unknown
                // label, and the subtitle is the song count.
                1 -> items(repo.albums()) { MediaRow(it, it.name.ifEmpty { text("unknown") }, "${it.songs.size}") { play(it.songs, 0) } }
                else -> items(repo.artists()) { MediaRow(it, it.name.ifEmpty { text("unknown") }, "${it.songs.size}") { play(it.songs, 0) } }
            }
        }
    }
}

@Composable
private fun SettingsScreen() {
    // These three states follow the store, so they update when written elsewhere; language and
    // scale are read once into local state that each click updates along with the store.
    val desktopLyric by rememberSettingState(SettingsStore.desktopLyricKey, false)
    val fontSize by rememberSettingState(SettingsStore.desktopLyricFontSizeKey, 16)
    val colorScheme by rememberSettingState(SettingsStore.colorSchemeKey, 2)
    var language by remember { mutableStateOf(SettingsStore.language) }
    var scale by remember { mutableStateOf(SettingsStore.uiContentScale) }
    Column(Modifier.verticalScroll(rememberScrollState())) {
        Row(Modifier.padding(12.dp, 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(text("desktop_lyric"), Modifier.width(168.dp))
            // The switch writes to SettingsStore, and its position comes back through the observed
            // desktopLyric state.
            Switch(desktopLyric, { SettingsStore.desktopLyric = it })
        }
        Choices(listOf(12, 16, 20, 24, 32).map { "$it" to it }, fontSize, text("lyric_font_size")) {
            // Written straight to the settings under the observed key, so fontSize and the
            // selected chip update from the store.
            SettingsStore.settings.putInt(SettingsStore.desktopLyricFontSizeKey, it)
        }
        Choices(listOf(text("light") to 0, text("dark") to 1, text("system") to 2), colorScheme, text("color_scheme")) {
            SettingsStore.colorScheme = it
            // Stores the scheme first, then posts it (0 light, 1 dark, 2 system) so listeners can
            // restyle.
            EventBus.post("EVENT_THEME_CHANGED", it)
        }
        Choices(listOf(text("auto") to "auto", "English" to "en", "Chinese" to "zh-CN"), language, text("language")) {
            language = it
            SettingsStore.language = it
        }
        Choices(listOf(0.8f, 1f, 1.25f, 1.5f).map { "${it}x" to it }, scale, text("ui_scale")) {
            scale = it
            SettingsStore.uiContentScale = it
        }
    }
}

@Composable
private fun PlayerBar() {
    // Read from observable state, so the bar redraws when currentSong changes.
    val song = AppRepository.getInstance().currentSong
    var playing by remember { mutableStateOf(false) }
    // Registered once while the bar is shown and removed on dispose, so listeners do not pile up;
    // any payload other than true counts as not playing.
    DisposableEffect(Unit) {
        val listener = object : EventListener {
            override fun onEvent(data: Any?) {
                playing = data == true
            }
        }
        EventBus.register("EVENT_PLAY_STATE_CHANGED", listener)
        onDispose { EventBus.unregister("EVENT_PLAY_STATE_CHANGED", listener) }
    }
    Surface(tonalElevation = 3.dp) {
        Row(Modifier.fillMaxWidth().padding(12.dp, 8.dp), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
            Cover(song, 48.dp)
            Text(song.title.ifEmpty { text("no_song") }, Modifier.weight(1f))
            // The middle label follows playing but its action is always togglepause: while
            // playing, it shows the pause text and sends
            // com.norvitix.puremusic.action.togglepause.
            listOf("previous" to "rewind", (if (playing) "pause" else "play") to "togglepause", "next" to "skip").forEach { (label, action) ->
                OutlinedButton({ MusicController.getInstance()?.handleAction("com.norvitix.puremusic.action.$action") }) {
                    Text(text(label))
                }
            }
        }
    }
}
