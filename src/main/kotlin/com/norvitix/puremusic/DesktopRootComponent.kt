/*
 * Builds the Decompose root: a child stack driven by a StackNavigation that starts at Library,
 * whose configurations are serialized so the stack can be saved and restored, and whose children
 * come from the injected factory. Navigation from the UI chips and from a deep-link URI both go
 * through open, which runs on the AWT event thread.
 */
package com.norvitix.puremusic

import com.arkivanov.decompose.ComponentContext
import com.arkivanov.decompose.router.stack.ChildStack
import com.arkivanov.decompose.router.stack.StackNavigation
import com.arkivanov.decompose.router.stack.bringToFront
import com.arkivanov.decompose.router.stack.childStack
import com.arkivanov.decompose.value.Value
import com.norvitix.lib.kmp.kv.KVSettings
import com.norvitix.puremusic.media.compose.feature.root.RootChild
import com.norvitix.puremusic.media.compose.feature.root.RootChildFactory
import com.norvitix.puremusic.media.compose.feature.root.RootConfig
import com.norvitix.puremusic.media.compose.feature.vip.VipManager
import com.norvitix.puremusic.resources.Res
import com.norvitix.puremusic.resources.ic_app
import com.russhwolf.settings.ObservableSettings
import java.net.URI
import org.jetbrains.compose.resources.DrawableResource
import runOnUiThread

/** The root of the UI: a stack of the Library and Settings screens. */
class DesktopRootComponent(
    childFactory: RootChildFactory,
    val vipManager: VipManager,
    context: ComponentContext,
    deepLink: String,
) : ComponentContext by context {
    private val navigation = StackNavigation<RootConfig>()

    val stack: Value<ChildStack<RootConfig, RootChild>> = childStack(
        source = navigation,
        serializer = RootConfig.serializer(),
        initialConfiguration = RootConfig.Library,
        childFactory = childFactory::create,
    )

    init {
        // A deep link given at start is applied during construction, after the stack exists; a
        // blank link means a plain start at Library.
        if (deepLink.isNotBlank()) onIntent(URI(deepLink))
    }

    /**
     * bringToFront moves an existing entry of that configuration to the top instead of pushing
     * another, so switching tabs does not grow the stack.
     */
    fun open(config: RootConfig) = runOnUiThread { navigation.bringToFront(config) }

    /** Opens the screen the URI's host names ("library", "settings"); others are ignored. */
    fun onIntent(uri: URI) {
        when (uri.host?.lowercase()) {
            "library" -> open(RootConfig.Library)
            "settings" -> open(RootConfig.Settings)
        }
    }

    companion object {
        /**
         * Assigned from outside; reading it before assignment throws.
         */
        lateinit var instance: DesktopRootComponent

        fun windowSettings(): ObservableSettings = KVSettings.create("window")

        fun appIcon(): DrawableResource = Res.drawable.ic_app
    }
}
