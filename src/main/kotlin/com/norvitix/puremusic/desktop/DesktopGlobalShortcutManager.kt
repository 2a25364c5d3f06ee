/*
 * Registers system-wide keyboard shortcuts that send play/pause, rewind and skip actions to the
 * music controller, and removes them again. start gets the platform hotkey provider, picks a
 * modifier prefix for the OS and registers three key strokes, then keeps the provider so stop can
 * reset and stop it later.
 */
package com.norvitix.puremusic.desktop

import com.norvitix.puremusic.media.h.MusicController
import com.norvitix.puremusic.media.util.SystemInfo
import com.tulskiy.keymaster.common.Provider
import javax.swing.KeyStroke

object DesktopGlobalShortcutManager {
  private var provider: Provider? = null

  fun start() {
    // Repeated start calls do nothing while a provider is held; once stop clears it, start can
    // register again.
    if (provider != null) return
    try {
      // If no provider is returned, !! throws, the catch below prints it, and provider stays null.
      val currentProvider = Provider.getCurrentProvider(false)!!

      // macOS (OS type 3) uses the meta modifier instead of alt
      val prefix =
        if (SystemInfo.getOsType() == 3) "ctrl meta"
        else "ctrl alt"

      currentProvider.register("$prefix SPACE") {
        MusicController.getInstance()?.handleAction("com.norvitix.puremusic.action.togglepause")
      }

      currentProvider.register("$prefix LEFT") {
        MusicController.getInstance()?.handleAction("com.norvitix.puremusic.action.rewind")
      }

      currentProvider.register("$prefix RIGHT") {
        MusicController.getInstance()?.handleAction("com.norvitix.puremusic.action.skip")
      }

      provider = currentProvider

    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  fun stop() {
    provider?.let {
      try {
        it.reset()
        it.stop()
      } catch (e: Exception) {
        e.printStackTrace()
      }
    }
    // Cleared even when reset or stop threw, so a later start builds a fresh registration.
    provider = null
  }

  /**
   * Parses text such as "ctrl alt SPACE" into a KeyStroke before handing it to the library's
   * register; a string that does not parse is printed and skipped rather than registered.
   */
  private fun Provider.register(
    keyStroke: String,
    action: () -> Unit
  ) {
    val parsedKeyStroke = KeyStroke.getKeyStroke(keyStroke)
    if (parsedKeyStroke == null) {
      println("Unable to parse global shortcut: $keyStroke")
      return
    }

    register(parsedKeyStroke) {
      action()
    }
  }
}
