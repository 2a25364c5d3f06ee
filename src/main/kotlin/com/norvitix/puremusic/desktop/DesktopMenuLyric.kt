package com.norvitix.puremusic.desktop

import ProxyWindowManager
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.window.ApplicationScope
import dev.nucleusframework.composenativetray.menu.api.ComposableTrayMenuScope
import dev.nucleusframework.composenativetray.tray.api.Tray

/**
 * macOS menu-bar lyric: the current line is the tray's icon content and tooltip, and a click
 * opens the main window.
 */
@Suppress("UNCHECKED_CAST")
@Composable
fun ApplicationScope.DesktopMenuLyric(proxyWindowManager: ProxyWindowManager) {
    // The same text is used for both the icon content and the tooltip.
    val lyric = DesktopLyricController.text.value
    // The menu is the shared empty menu content, cast without a check to the tray's menu scope
    // type.
    Tray(
        iconContent = { Text(lyric) },
        tooltip = lyric,
        primaryAction = { proxyWindowManager.forceOpen() },
        menuContent = ComposableSingletonsDesktopMenuLyricKt.getEmptyMenuContent()
            as @Composable ComposableTrayMenuScope.() -> Unit
    )
}
