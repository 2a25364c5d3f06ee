import androidx.compose.runtime.MutableState
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.window.WindowState
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinUser

/** What the tray, the title bar and activations ask of the main window. */
interface WindowManager {
    fun forceOpen()
    fun minimize(minimize: Boolean)
    fun close()
}

/**
 * Hands each call on to the platform manager once the window exists; a forceOpen asked before
 * that is applied when the manager is set.
 */
class ProxyWindowManager : WindowManager {
    private var windowManager: WindowManager? = null
    /**
     * Only forceOpen is remembered; a minimize or close asked before the manager is set is
     * dropped.
     */
    private var pendingOpen = false

    fun setWindowManager(manager: WindowManager) {
        windowManager = manager
        if (pendingOpen) {
            // Cleared before the call, so a later setWindowManager does not open the window a
            // second time.
            pendingOpen = false
            manager.forceOpen()
        }
    }

    override fun forceOpen() {
        // forceOpen returns Unit, so the elvis branch runs only when no manager is set.
        windowManager?.forceOpen() ?: run { pendingOpen = true }
    }

    override fun minimize(minimize: Boolean) {
        windowManager?.minimize(minimize)
    }

    override fun close() {
        windowManager?.close()
    }
}

/** macOS and Linux: opening shows, restores and raises the window; closing hides it. */
open class MacWindowManager(
    protected val windowState: WindowState,
    protected val window: ComposeWindow,
    private val isWindowVisible: MutableState<Boolean>,
) : WindowManager {
    override fun forceOpen() {
        // The window is made visible before it is unminimized and raised, so toFront and
        // requestFocus act on a shown window.
        isWindowVisible.value = true
        windowState.isMinimized = false
        window.toFront()
        window.requestFocus()
    }

    override fun minimize(minimize: Boolean) {
        windowState.isMinimized = minimize
    }

    override fun close() {
        // Only hides; the window and its state stay for the next forceOpen.
        isWindowVisible.value = false
    }
}

/** Windows: the same through User32 on the native handle; closing hides to the tray. */
class WinWindowManager(
    windowState: WindowState,
    window: ComposeWindow,
    isWindowVisible: MutableState<Boolean>,
    private val hwnd: WinDef.HWND,
) : MacWindowManager(windowState, window, isWindowVisible) {
    override fun forceOpen() {
        // The Compose state is updated first; the restore and foreground calls then act on the
        // native handle directly.
        super.forceOpen()
        User32.INSTANCE.ShowWindow(hwnd, WinUser.SW_RESTORE)
        User32.INSTANCE.SetForegroundWindow(hwnd)
    }

    override fun minimize(minimize: Boolean) {
        // Goes straight to the native handle; windowState.isMinimized is not written here.
        User32.INSTANCE.ShowWindow(hwnd, if (minimize) WinUser.SW_MINIMIZE else WinUser.SW_RESTORE)
    }
}
