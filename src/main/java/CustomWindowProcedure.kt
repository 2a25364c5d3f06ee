import com.sun.jna.CallbackReference
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinUser

private const val WM_NCCALCSIZE = 0x0083
private const val WM_NCHITTEST = 0x0084
private const val WS_MAXIMIZE = 0x01000000
private const val WS_CAPTION = 0x00C00000
private const val SM_CXSIZEFRAME = 32
private const val SM_CXPADDEDBORDER = 92

/**
 * Window procedure of the undecorated main window on Windows: the native frame is kept (so the
 * system still resizes and snaps the window) but its client area covers it, and the borders
 * answer as resize handles. Every other message goes to the previous procedure.
 */
class CustomWindowProcedure(private val hwnd: WinDef.HWND) : WinUser.WindowProc {
    private val user32 = User32.INSTANCE
    private val previous: Pointer

    init {
        val style = user32.GetWindowLong(hwnd, WinUser.GWL_STYLE)
        // Thick frame and caption are added so the system keeps resizing, snapping and maximizing
        // the window even though none of that frame is drawn.
        user32.SetWindowLong(hwnd, WinUser.GWL_STYLE, style or WinUser.WS_THICKFRAME or WS_CAPTION)
        // previous is stored before the frame change below, so from then on any message can
        // already be forwarded.
        previous = user32.SetWindowLongPtr(hwnd, WinUser.GWL_WNDPROC, CallbackReference.getFunctionPointer(this))
        // SWP_FRAMECHANGED makes the system send WM_NCCALCSIZE again, now to this procedure,
        // without moving or resizing the window.
        user32.SetWindowPos(hwnd, null, 0, 0, 0, 0, WinUser.SWP_NOMOVE or WinUser.SWP_NOSIZE or WinUser.SWP_FRAMECHANGED)
    }

    /**
     * Serves both as the inset of a maximized window and as the width of the resize bands in
     * hitTest.
     */
    private fun frame() = user32.GetSystemMetrics(SM_CXSIZEFRAME) + user32.GetSystemMetrics(SM_CXPADDEDBORDER)

    override fun callback(hwnd: WinDef.HWND, uMsg: Int, wParam: WinDef.WPARAM, lParam: WinDef.LPARAM): WinDef.LRESULT {
        return when {
            // With a nonzero wParam, lParam points at a structure whose first RECT is the proposed
            // window rect. Returning 0 keeps that rect as the client area, so no frame shows.
            uMsg == WM_NCCALCSIZE && wParam.toInt() != 0 -> {
                // A maximized window reaches past the screen by its frame: keep the content inside.
                if (user32.GetWindowLong(hwnd, WinUser.GWL_STYLE) and WS_MAXIMIZE != 0) {
                    val rect = Pointer(lParam.toLong())
                    val inset = frame()
                    // The four ints are left, top, right, bottom: the first two move in and the
                    // last two move back. With a frame of 8, -8,-8,1928,1048 becomes
                    // 0,0,1920,1040.
                    for (i in 0..3) rect.setInt(i * 4L, rect.getInt(i * 4L) + if (i < 2) inset else -inset)
                }
                WinDef.LRESULT(0)
            }
            uMsg == WM_NCHITTEST -> WinDef.LRESULT(hitTest(lParam).toLong())
            else -> user32.CallWindowProc(previous, hwnd, uMsg, wParam, lParam)
        }
    }

    private fun hitTest(lParam: WinDef.LPARAM): Int {
        // Coordinates are signed 16-bit screen values. toShort keeps a point on a monitor left of
        // or above the primary one negative: 0xFFF6 gives -10.
        val x = (lParam.toLong() and 0xFFFF).toShort().toInt()
        val y = ((lParam.toLong() shr 16) and 0xFFFF).toShort().toInt()
        val rect = WinDef.RECT()
        user32.GetWindowRect(hwnd, rect)
        val border = frame()
        val left = x < rect.left + border
        val right = x >= rect.right - border
        val top = y < rect.top + border
        val bottom = y >= rect.bottom - border
        // Corners are tested first, so a point inside two bands answers as the corner.
        return when {
            top && left -> 13
            top && right -> 14
            bottom && left -> 16
            bottom && right -> 17
            left -> 10
            right -> 11
            top -> 12
            bottom -> 15
            else -> 1
        }
    }
}
