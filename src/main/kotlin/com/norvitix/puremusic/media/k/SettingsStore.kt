/*
 * Holds the app's settings in one observable store named settings, exposed as delegated properties
 * with their defaults, and lets composables follow a setting live. The key constants are shared
 * with callers of rememberSettingState, so a value written through a SettingsStore property
 * reaches every composable that observes the same key.
 */
package com.norvitix.puremusic.media.k

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.norvitix.lib.kmp.kv.KVSettings
import com.russhwolf.settings.ObservableSettings
import com.russhwolf.settings.boolean
import com.russhwolf.settings.float
import com.russhwolf.settings.int
import com.russhwolf.settings.long
import com.russhwolf.settings.string

/** The app's settings; the keys are the ones Main and the screens listen to. */
object SettingsStore {
    val settings: ObservableSettings = KVSettings.create("settings")

    const val desktopLyricKey = "desktopLyric"
    const val desktopLyricFontSizeKey = "desktopLyricFontSize"
    const val colorSchemeKey = "colorScheme"

    var language by settings.string("language", "auto")
    var playerVolume by settings.int("playerVolume", 100)

    /** libvlc's audio output module; empty for VLC's default. */
    var audioOutput by settings.string("audioOutput", "")
    /**
     * 256 MiB, in bytes.
     */
    var imageCacheSize by settings.long("imageCacheSize", 256L * 1024 * 1024)

    /** 0 light, 1 dark, 2 follow the system. */
    var colorScheme by settings.int(colorSchemeKey, 2)
    var uiContentScale by settings.float("uiContentScale", 1f)
    var desktopLyric by settings.boolean(desktopLyricKey, false)
    var desktopLyricX by settings.int("desktopLyricX", 200)
    var desktopLyricY by settings.int("desktopLyricY", 100)
    var enableHighSongLyric by settings.boolean("enableHighSongLyric", false)
}

/** A State that follows one Boolean or Int setting while in composition. */
@Suppress("UNCHECKED_CAST")
@Composable
fun <T> rememberSettingState(key: String, default: T): State<T> {
    val settings = SettingsStore.settings
    // The state is remembered per key, so a new key reads the store again instead of keeping the
    // old value.
    val state = remember(key) {
        // A Boolean default reads a Boolean and any other default is read as an Int, so T must be
        // Boolean or Int, or the cast throws.
        mutableStateOf(if (default is Boolean) settings.getBoolean(key, default) as T else settings.getInt(key, default as Int) as T)
    }
    // The listener writes each change of the key into the state. It is deactivated when the
    // composable leaves or the key changes, so no listener outlives its state.
    DisposableEffect(key) {
        val listener = if (default is Boolean) {
            settings.addBooleanListener(key, default) { state.value = it as T }
        } else {
            settings.addIntListener(key, default as Int) { state.value = it as T }
        }
        onDispose { listener.deactivate() }
    }
    return state
}
