// Stand-in for the native tray library (not served here): hands on to Compose's own AWT Tray,
// with the icon drawn once from iconContent into an image.
package dev.nucleusframework.composenativetray.tray.api

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Tray
import dev.nucleusframework.composenativetray.menu.api.ComposableTrayMenuScope

@Composable
fun ApplicationScope.Tray(
    iconContent: @Composable () -> Unit,
    tooltip: String,
    primaryAction: () -> Unit,
    menuContent: @Composable ComposableTrayMenuScope.() -> Unit
) {
    val icon = remember(iconContent) {
        val scene = ImageComposeScene(32, 32, content = iconContent)
        try {
            BitmapPainter(scene.render().toComposeImageBitmap())
        } finally {
            scene.close()
        }
    }
    Tray(icon = icon, tooltip = tooltip, onAction = primaryAction) {
        ComposableTrayMenuScope(this).menuContent()
    }
}
