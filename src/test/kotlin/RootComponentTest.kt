/*
 * Builds DesktopRootComponent as main does and checks which RootChild its stack shows. It starts
 * on Library, and a deep link opens the screen its host names. An unknown host changes nothing.
 * The last test checks syncDarkModeValue against SettingsStore.colorScheme.
 */
import com.arkivanov.decompose.DefaultComponentContext
import com.arkivanov.essenty.lifecycle.LifecycleRegistry
import com.arkivanov.essenty.statekeeper.StateKeeperDispatcher
import com.norvitix.puremusic.DesktopRootComponent
import com.norvitix.puremusic.media.compose.feature.root.RootChild
import com.norvitix.puremusic.media.compose.feature.root.RootChildFactory
import com.norvitix.puremusic.media.compose.feature.vip.server.ServerVipManager
import com.norvitix.puremusic.media.k.SettingsStore
import java.net.URI
import java.net.http.HttpClient
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Test

class RootComponentTest {
    /**
     * Naming TestApp runs its start-up before any component or SettingsStore use.
     */
    init {
        TestApp
    }

    // Built as main builds it: on the UI thread, with a state keeper and a deep link of "".
    private fun rootComponent() = runOnUiThread {
        DesktopRootComponent(
            RootChildFactory(),
            ServerVipManager("id", "https://apis.example", "4", 1, HttpClient.newHttpClient(), "1.0.0", true),
            DefaultComponentContext(LifecycleRegistry(), StateKeeperDispatcher(null)),
            "",
        )
    }

    /**
     * The child instance on top of the stack, that is, the screen shown.
     */
    private fun DesktopRootComponent.active() = stack.value.active.instance

    @Test
    fun startsOnLibrary() {
        assertInstanceOf(RootChild.Library::class.java, rootComponent().active())
    }

    @Test
    fun deepLinksOpenTheScreenTheirHostNames() {
        val root = rootComponent()
        root.onIntent(URI("puremusic://settings"))
        assertInstanceOf(RootChild.Settings::class.java, root.active())
        // Only the host decides: an unknown host keeps Settings, while a different scheme with a
        // known host still navigates.
        root.onIntent(URI("vidhub://nothing"))
        assertInstanceOf(RootChild.Settings::class.java, root.active())
        root.onIntent(URI("vidhub://library"))
        assertInstanceOf(RootChild.Library::class.java, root.active())
    }

    @Test
    fun darkModeFollowsTheColourScheme() {
        // colorScheme 1 must give dark mode, and 0 must give light mode.
        SettingsStore.colorScheme = 1
        assertEquals(true, syncDarkModeValue())
        SettingsStore.colorScheme = 0
        assertEquals(false, syncDarkModeValue())
    }
}
