package com.norvitix.puremusic.desktop

import androidx.compose.c.d.h
import androidx.compose.c.p
import dev.nucleusframework.composenativetray.menu.api.ComposableTrayMenuScope
import kotlin.jvm.functions.Function3

/**
 * Holds the tray menu content lambda once, so every caller gets the same instance instead of a new
 * one per composition.
 */
public object `ComposableSingletons$DesktopMenuLyricKt` {

    // Tray menu item content that renders nothing
    private val `lambda$912719619`: Function3<ComposableTrayMenuScope, p, Int, Unit> = h.a(912719619, false, { _: ComposableTrayMenuScope, composer: p, changed: Int ->
        if (!composer.a((changed and 0x11) != 16, changed and 1)) {
            composer.n()
        }
    })

    /**
     * Returns the shared lambda; the key 912719619 ties it to its group in the composer.
     */
    public fun `getLambda$912719619$pure_music_desktopApp`(): Function3<ComposableTrayMenuScope, p, Int, Unit> {
        return `lambda$912719619`
    }
}
