package theme

import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.fixedRateTimer
import org.jetbrains.skiko.SystemTheme
import org.jetbrains.skiko.currentSystemTheme

/** Polls the system theme and tells observers when it turns dark or light. */
class OSThemeDetector private constructor(private var last: SystemTheme) {
    interface Observer {
        fun onChanged(isDarkMode: Boolean)
    }

    /**
     * Copy-on-write, so a listener registered from another thread does not disturb a notification
     * in progress.
     */
    private val observers = CopyOnWriteArrayList<Observer>()

    init {
        // A daemon timer, so it never keeps the JVM alive. Observers are called on its thread, not
        // the UI thread, at most once per change.
        fixedRateTimer("os-theme", daemon = true, period = 2000L) {
            val theme = currentSystemTheme
            // last starts as the theme at creation, so only a real change notifies. A change to
            // UNKNOWN also counts and reports light.
            if (theme != last) {
                last = theme
                observers.forEach { it.onChanged(theme == SystemTheme.DARK) }
            }
        }
    }

    fun registerListener(observer: Observer) {
        observers += observer
    }

    companion object {
        /** Null where the system theme cannot be read (Linux). */
        fun create(): OSThemeDetector? =
            currentSystemTheme.takeIf { it != SystemTheme.UNKNOWN }?.let { OSThemeDetector(it) }
    }
}
