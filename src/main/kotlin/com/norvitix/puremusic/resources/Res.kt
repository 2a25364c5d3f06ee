/*
 * Declares drawable and string resource accessors for Compose resources by hand, pointing at files
 * under one composeResources root. Each drawable maps to a single PNG with no qualifiers, and the
 * exit string is read from a byte range of strings.cvr.
 */
@file:OptIn(InternalResourceApi::class)

package com.norvitix.puremusic.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

// What the Compose resources plugin would generate for composeResources/, written by hand.
private const val ROOT = "composeResources/com.norvitix.puremusic.resources"

/**
 * These are empty objects that only serve as receivers for the extension properties below, so call
 * sites read Res.drawable.ic_tray.
 */
object Res {
    object drawable

    object string
}

private fun drawable(name: String) =
    DrawableResource("drawable:$name", setOf(ResourceItem(emptySet(), "$ROOT/drawable/$name.png", -1, -1)))

/**
 * Built once when the file loads, so each getter returns the same instance.
 */
private val icTray = drawable("ic_tray")
private val icWindowClose = drawable("ic_window_close")
private val icWindowMaximize = drawable("ic_window_maximize")
private val icWindowMinimize = drawable("ic_window_minimize")
private val icApp = drawable("ic_app")

// Offset and size of the line "string|exit|..." in strings.cvr.
private val exitString = StringResource("string:exit", "exit", setOf(ResourceItem(emptySet(), "$ROOT/values/strings.cvr", 0, 20)))

val Res.drawable.ic_tray: DrawableResource get() = icTray
val Res.drawable.ic_window_close: DrawableResource get() = icWindowClose
val Res.drawable.ic_window_maximize: DrawableResource get() = icWindowMaximize
val Res.drawable.ic_window_minimize: DrawableResource get() = icWindowMinimize
val Res.drawable.ic_app: DrawableResource get() = icApp
val Res.string.exit: StringResource get() = exitString
