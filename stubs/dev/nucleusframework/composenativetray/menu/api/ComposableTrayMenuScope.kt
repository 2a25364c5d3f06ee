// Stand-in for the native tray library's menu scope (that library is not served here): maps its
// items onto Compose's own AWT tray menu.
package dev.nucleusframework.composenativetray.menu.api

import androidx.compose.runtime.Composable
import androidx.compose.ui.window.MenuScope

class ComposableTrayMenuScope(private val menu: MenuScope) {
    @Composable
    fun Item(label: String, onClick: () -> Unit) = menu.Item(label, onClick = onClick)

    @Composable
    fun Divider() = menu.Separator()
}
