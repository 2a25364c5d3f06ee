/*
 * Holds one process-wide factory for named observable settings; initFactory must run before any
 * create, because the lateinit factory throws until it is set.
 */
package com.norvitix.lib.kmp.kv

import com.russhwolf.settings.ObservableSettings

/** Named key-value stores, made by the platform's factory. */
object KVSettings {
    fun interface Factory {
        fun create(name: String): ObservableSettings
    }

    private lateinit var factory: Factory

    fun initFactory(factory: Factory) {
        this.factory = factory
    }

    fun create(name: String): ObservableSettings = factory.create(name)
}
