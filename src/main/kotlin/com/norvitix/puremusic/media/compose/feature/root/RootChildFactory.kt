/*
 * Maps each serializable root navigation config to a child component, and each child delegates
 * ComponentContext to the context it is built with.
 */
package com.norvitix.puremusic.media.compose.feature.root

import com.arkivanov.decompose.ComponentContext
import kotlinx.serialization.Serializable

@Serializable
sealed interface RootConfig {
    @Serializable
    data object Library : RootConfig

    @Serializable
    data object Settings : RootConfig
}

sealed class RootChild(context: ComponentContext) : ComponentContext by context {
    class Library(context: ComponentContext) : RootChild(context)

    class Settings(context: ComponentContext) : RootChild(context)
}

class RootChildFactory {
    /**
     * The when covers every sealed config, so a new config does not compile until it gets a child
     * here.
     */
    fun create(config: RootConfig, context: ComponentContext): RootChild = when (config) {
        RootConfig.Library -> RootChild.Library(context)
        RootConfig.Settings -> RootChild.Settings(context)
    }
}
