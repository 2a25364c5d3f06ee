/*
 * Receives each settled window position from the lyric window's flow and writes it to settings.
 * Positions that are not absolute are ignored, and toInt truncates, so 120.7 dp is stored as 120.
 */
package com.norvitix.puremusic.desktop

import androidx.compose.ui.window.WindowPosition
import com.norvitix.puremusic.media.k.SettingsStore
import kotlinx.coroutines.flow.FlowCollector

// Saves the lyric window's absolute position
object DesktopLyricWindowCollector: FlowCollector<WindowPosition> {
    override suspend fun emit(value: WindowPosition) {
        if (value is WindowPosition.Absolute) {
            SettingsStore.desktopLyricX = value.x.value.toInt()
            SettingsStore.desktopLyricY = value.y.value.toInt()
        }
    }
}
