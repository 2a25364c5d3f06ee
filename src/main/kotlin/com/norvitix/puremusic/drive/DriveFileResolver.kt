package com.norvitix.puremusic.drive

/** Turns a song's stored uri into what the player opens, per drive type. */
open class DriveFileResolver {
    open fun resolve(uri: String): String = uri

    companion object {
        private val resolvers = mutableMapOf<Int, DriveFileResolver>()
        private val default = DriveFileResolver()

        var appName: String = ""
            private set

        fun setAppName(name: String) {
            appName = name
        }

        fun register(type: Int, resolver: DriveFileResolver) {
            // A later registration for the same type replaces the earlier resolver.
            resolvers[type] = resolver
        }

        /**
         * Types with no registered resolver get the shared base one, which returns the uri
         * unchanged.
         */
        fun get(type: Int): DriveFileResolver = resolvers[type] ?: default
    }
}
