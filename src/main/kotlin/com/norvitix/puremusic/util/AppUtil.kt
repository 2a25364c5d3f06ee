package com.norvitix.puremusic.util

import com.norvitix.puremusic.drive.DriveFileResolver
import com.norvitix.puremusic.media.compose.feature.vip.VipManager
import com.norvitix.puremusic.media.k.SettingsStore
import com.norvitix.puremusic.media.util.AppVersion
import io.github.aakira.napier.DebugAntilog
import io.github.aakira.napier.Napier
import java.net.http.HttpClient
import java.util.Locale
import java.util.MissingResourceException
import java.util.ResourceBundle
import java.util.UUID

object ServerConfig {
    fun isVip(vipManager: VipManager): Boolean = vipManager.isVip()

    /** The app name set on DriveFileResolver, then the version. */
    fun userAgent(): String = "${DriveFileResolver.appName}/${AppVersion.getVersionName()} (${System.getProperty("os.name")})"

    /**
     * Reading the id creates and stores it on the first call.
     */
    fun headers(): Map<String, String> =
        mapOf("X-Device-Id" to DeviceUtil.getDeviceId(), "X-App-Version" to AppVersion.getVersionName())

    /** Null unless VIP. */
    fun token(vipManager: VipManager): String? = if (isVip(vipManager)) DeviceUtil.getDeviceId() else null
}

object DeviceUtil {
    /** A random id made once and kept in the settings. */
    fun getDeviceId(): String = SettingsStore.settings.getStringOrNull("deviceId")
        ?: UUID.randomUUID().toString().also { SettingsStore.settings.putString("deviceId", it) }
}

object MyLocale {
    /**
     * A language tag such as "en-US", taken from the JVM default on each call.
     */
    fun getLocale(): String = Locale.getDefault().toLanguageTag()
}

object LogUtil {
    /**
     * Logs nothing until AppInitializer.init sets an antilog.
     */
    fun d(tag: String, message: String) = Napier.d(message, tag = tag)
}

object AppInitializer {
    /**
     * From here on, Napier logs go through DebugAntilog.
     */
    fun init() = Napier.base(DebugAntilog())
}

/**
 * The private constructor leaves getInstance as the only way to reach it.
 */
class AppLifecycleExtension private constructor() {
    var appLifecycleEnabled = false
        private set

    fun setAppLifecycleEnabled(enabled: Boolean) {
        appLifecycleEnabled = enabled
    }

    companion object {
        private val instance = AppLifecycleExtension()

        fun getInstance() = instance
    }
}

/** Update checks: their server is not rebuilt here, so this only keeps its client. */
object UpdateChecker {
    /**
     * Null until init is called, and writable only through init.
     */
    var client: HttpClient? = null
        private set

    fun init(client: HttpClient) {
        this.client = client
    }
}

/** The words the screens show, by key. */
abstract class TextProvider {
    abstract fun get(key: String): String

    companion object {
        /**
         * Built from the JVM locale when TextProvider is first used. setDefault replaces it for
         * every later getDefault.
         */
        private var default: TextProvider = LocaleTextProvider(listOf(MyLocale.getLocale()))

        fun setDefault(provider: TextProvider) {
            default = provider
        }

        fun getDefault(): TextProvider = default
    }
}

/** Words from the "strings" resource bundle of the first locale; the key itself when missing. */
class LocaleTextProvider(locales: List<String>) : TextProvider() {
    /**
     * Only the first locale is used. An empty list throws NoSuchElementException, and a missing
     * bundle throws MissingResourceException here.
     */
    private val bundle = ResourceBundle.getBundle("strings", Locale.forLanguageTag(locales.first()))

    override fun get(key: String): String = try {
        bundle.getString(key)
    } catch (_: MissingResourceException) {
        key
    }
}
