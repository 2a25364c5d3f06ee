/*
 * Small desktop helpers: a macOS check, the app data folder, which is created if missing, and a
 * click modifier with no ripple.
 */
package com.norvitix.puremusic.media.compose.d

import androidx.compose.foundation.clickable
import androidx.compose.ui.Modifier
import com.norvitix.puremusic.media.util.currentOsType
import java.io.File

object Platform {
    /**
     * 3 is the macOS code returned by currentOsType.
     */
    fun isMac(): Boolean = currentOsType() == 3
}

/** The app's data folder under the user's home. */
fun getAppDataDir(): File = File(System.getProperty("user.home"), ".puremusic").apply { mkdirs() }

fun Modifier.noRippleClickable(onClick: () -> Unit): Modifier =
    clickable(interactionSource = null, indication = null, onClick = onClick)
