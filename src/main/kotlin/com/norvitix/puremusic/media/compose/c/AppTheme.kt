/*
 * Provides composition locals for the margins kept free around content and for the UI scale, and
 * wraps content in Material 3 with the stock dark or light color scheme.
 */
package com.norvitix.puremusic.media.compose.c

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/** Room kept free around the content, in pixels (the title bar on top). */
data class AppInsets(val top: Int, val bottom: Int, val left: Int, val right: Int)

/**
 * A static local: a new value recomposes all content under the provider; it is zero on every side
 * when nothing is provided.
 */
val LocalAppInsets = staticCompositionLocalOf { AppInsets(0, 0, 0, 0) }

data class UiContentScale(val scale: Float)

/**
 * A dynamic local, so only readers recompose on change; it is 1f with no provider.
 */
val LocalUiContentScale = compositionLocalOf { UiContentScale(1f) }

object LightAppColors {
    val icon = Color(0xFF3C3C43)
}

@Composable
fun AppTheme(darkMode: Boolean, content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = if (darkMode) darkColorScheme() else lightColorScheme(), content = content)
}
