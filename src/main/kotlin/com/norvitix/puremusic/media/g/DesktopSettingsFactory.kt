package com.norvitix.puremusic.media.g

import com.norvitix.lib.kmp.kv.KVSettings
import com.russhwolf.settings.ObservableSettings
import com.russhwolf.settings.PreferencesSettings
import java.util.prefs.Preferences

/** Each named store is a node of the user's Java preferences. */
object DesktopSettingsFactory : KVSettings.Factory {
    /**
     * The store named "settings" becomes node com/norvitix/puremusic/settings under the user
     * preferences root.
     */
    override fun create(name: String): ObservableSettings =
        PreferencesSettings(Preferences.userRoot().node("com/norvitix/puremusic/$name"))
}
