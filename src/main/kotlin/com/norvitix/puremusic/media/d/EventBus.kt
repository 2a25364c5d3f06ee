/*
 * Keyed publish and subscribe: listeners register under a string key, and post calls them in
 * registration order on the posting thread.
 */
package com.norvitix.puremusic.media.d

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

interface EventListener {
    fun onEvent(key: String, value: Any?) = onEvent(value)

    fun onEvent(data: Any?) {}
}

/** Posts app events ("EVENT_THEME_CHANGED", "EVENT_PLAYING_META_CHANGED", ...) to listeners by key. */
object EventBus {
    private val listeners = ConcurrentHashMap<String, CopyOnWriteArrayList<EventListener>>()

    fun register(key: String, listener: EventListener) {
        // addIfAbsent keeps one entry per listener per key, so registering twice still gives one
        // call per post.
        listeners.getOrPut(key) { CopyOnWriteArrayList() }.addIfAbsent(listener)
    }

    fun unregister(key: String, listener: EventListener) {
        listeners[key]?.remove(listener)
    }

    fun post(key: String, value: Any? = null) {
        listeners[key]?.forEach { it.onEvent(key, value) }
    }
}
