package com.norvitix.puremusic.drive

import com.norvitix.puremusic.util.DriveFactory
import java.util.concurrent.CopyOnWriteArrayList

/** Drive factories by key; several may share one key. */
object DriveRegistry {
    private val factories = mutableMapOf<Int, MutableList<DriveFactory>>()

    /**
     * Registering again under a key appends; factories are never replaced.
     */
    fun register(key: Int, factory: DriveFactory) {
        factories.getOrPut(key) { CopyOnWriteArrayList() }.add(factory)
    }

    /**
     * An unknown key gives an empty list, never null.
     */
    fun get(key: Int): List<DriveFactory> = factories[key].orEmpty()
}
