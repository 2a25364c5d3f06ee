/*
 * Holds one shared composable lambda used as tray menu content that draws nothing. The lambda is
 * created once when the object loads and is handed out through the getter, so every caller gets
 * the same instance instead of building a new one each composition.
 */
@file:OptIn(InternalComposeApi::class)

package com.norvitix.puremusic.desktop

import androidx.compose.runtime.Composer
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.internal.composableLambdaInstance
import dev.nucleusframework.composenativetray.menu.api.ComposableTrayMenuScope
import kotlin.jvm.functions.Function3

public object ComposableSingletonsDesktopMenuLyricKt {

    // Tray menu item content that renders nothing
    @Suppress("UNCHECKED_CAST")
    private val emptyMenuContent: Function3<ComposableTrayMenuScope, Composer, Int, Unit> = composableLambdaInstance(912719619, false, { _: ComposableTrayMenuScope, composer: Composer, changed: Int ->
        if (!composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
            composer.skipToGroupEnd()
        }
    }) as Function3<ComposableTrayMenuScope, Composer, Int, Unit>

    public fun getEmptyMenuContent(): Function3<ComposableTrayMenuScope, Composer, Int, Unit> {
        return emptyMenuContent
    }
}
