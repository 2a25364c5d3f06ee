/*
 * Draws the desktop lyric as a borderless, transparent, always-on-top window. The window shows the
 * controller's text in a rounded, translucent black box. Its starting position comes from saved
 * settings, and a debounced flow writes the position back through the collector after the user
 * drags it. The window height follows the measured lyric box, while the width stays at its initial
 * 720 dp. Closing the window turns the desktop lyric setting off.
 */
package com.norvitix.puremusic.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState
import com.norvitix.puremusic.media.k.SettingsStore
import com.norvitix.puremusic.media.k.rememberSettingState
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlin.math.ceil

@OptIn(FlowPreview::class)
@Composable
fun DesktopLyricWindow() {
    val lyricFontSize = rememberSettingState(SettingsStore.desktopLyricFontSizeKey, 16)
    // These values are read once and remembered, so a later change to the saved coordinates does
    // not move a window that is already open.
    val lyricX = remember { SettingsStore.desktopLyricX }
    val lyricY = remember { SettingsStore.desktopLyricY }
    val windowState = rememberWindowState(
        position = WindowPosition(lyricX.dp, lyricY.dp),
        size = DpSize(720.dp, 90.dp)
    )

    // Persist the window position once it stops moving
    // The collector is rebuilt only when the window state object changes.
    LaunchedEffect(windowState) {
        // distinctUntilChanged drops repeated positions, and debounce waits until the position has
        // not changed for 300 ms. A drag therefore saves settings once, when it ends, rather than
        // on every step.
        snapshotFlow { windowState.position }
            .distinctUntilChanged()
            .debounce(300L)
            .collect(DesktopLyricWindowCollector)
    }

    // Remembered so Window receives the same callback instance across recompositions.
    val onCloseRequest = remember {
        { SettingsStore.desktopLyric = false }
    }
    Window(
        onCloseRequest = onCloseRequest,
        state = windowState,
        title = "",
        undecorated = true,
        transparent = true,
        resizable = false,
        alwaysOnTop = true
    ) {
        val interactionSource = remember { MutableInteractionSource() }
        val density = LocalDensity.current
        // Makes the whole lyric area a drag handle, since the undecorated window has no title bar.
        WindowDraggableArea {
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                Column(
                    modifier = Modifier
                        .wrapContentSize()
                        .clip(RoundedCornerShape(8.dp))
                        .background(Color.Black.copy(alpha = 0.45f))
                        .padding(16.dp, 8.dp)
                        .hoverable(interactionSource)
                        .onSizeChanged { size ->
                            // Fit the window height to the measured lyric plus vertical padding
                            val height = with(density) { size.height.toDp() } + 24.dp
                            // Both heights are rounded up before comparing, so tiny differences
                            // cause no resize. For example, a 40 dp measured box gives 64 dp; if
                            // the window is already 63.5 dp, both round to 64 and the size is left
                            // alone, which stops resizes from repeating on sub-dp changes.
                            if (ceil(height.value) != ceil(windowState.size.height.value)) {
                                windowState.size = windowState.size.copy(height = height)
                            }
                        },
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Reading the state's value here makes this text recompose whenever the
                    // controller changes the lyric.
                    Text(
                        DesktopLyricController.text.value,
                        color = Color.White,
                        fontSize = lyricFontSize.value.sp,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
    }
}
