package com.norvitix.puremusic.player

import java.util.concurrent.CopyOnWriteArrayList
import uk.co.caprica.vlcj.factory.MediaPlayerFactory
import uk.co.caprica.vlcj.factory.discovery.NativeDiscovery
import uk.co.caprica.vlcj.player.base.MediaPlayer
import uk.co.caprica.vlcj.player.base.MediaPlayerEventAdapter
import uk.co.caprica.vlcj.player.base.State

/** Audio playback on libvlc (vlcj); audioOutput picks libvlc's output module when set. */
class VlcPlayer(private val volume: Int, audioOutput: String) {
    /**
     * An empty audioOutput adds no option and leaves libvlc's default output. "pulse" gives
     * "--aout=pulse".
     */
    private val factory = MediaPlayerFactory(
        discovery,
        *listOfNotNull(audioOutput.takeIf { it.isNotEmpty() }?.let { "--aout=$it" }).toTypedArray()
    )
    val mediaPlayer: MediaPlayer = factory.mediaPlayers().newMediaPlayer()

    fun play(mrl: String) {
        mediaPlayer.media().play(mrl)
        // Set again on every play call. The volume given at construction never changes.
        mediaPlayer.audio().setVolume(volume)
    }

    fun release() {
        // The player is released before the factory that made it.
        mediaPlayer.release()
        factory.release()
    }

    companion object {
        /**
         * Read only when a VlcPlayer builds its factory, so registering later does not change
         * existing players.
         */
        private var discovery: NativeDiscovery? = null

        /** The discovery the next player's factory uses to find libvlc. */
        fun registerVlcDiscover(discovery: NativeDiscovery) {
            this.discovery = discovery
        }
    }
}

/** The player with listeners for play state, position and the end of a track. */
class PlayerWrapper(private val player: VlcPlayer) {
    interface Listener {
        fun onPlayStateChanged(playing: Boolean)

        fun onPositionChanged(positionMs: Long)

        fun onFinished()
    }

    /**
     * Copy-on-write, because libvlc's event thread iterates this list while addListener may run on
     * another thread.
     */
    private val listeners = CopyOnWriteArrayList<Listener>()

    init {
        player.mediaPlayer.events().addMediaPlayerEventListener(object : MediaPlayerEventAdapter() {
            override fun playing(mediaPlayer: MediaPlayer) = listeners.forEach { it.onPlayStateChanged(true) }

            override fun paused(mediaPlayer: MediaPlayer) = listeners.forEach { it.onPlayStateChanged(false) }

            override fun stopped(mediaPlayer: MediaPlayer) = listeners.forEach { it.onPlayStateChanged(false) }

            // Runs on libvlc's event thread, unlike finished, and is called often while a track
            // plays.
            override fun timeChanged(mediaPlayer: MediaPlayer, newTime: Long) =
                listeners.forEach { it.onPositionChanged(newTime) }

            // libvlc must not be called back from its own event thread: the next track starts
            // on vlcj's thread for that.
            override fun finished(mediaPlayer: MediaPlayer) = mediaPlayer.submit {
                // The stop is reported before onFinished, so listeners see it before the next
                // track starts.
                listeners.forEach { it.onPlayStateChanged(false) }
                listeners.forEach { it.onFinished() }
            }
        })
    }

    fun addListener(listener: Listener) {
        listeners += listener
    }

    fun play(mrl: String) = player.play(mrl)

    /** Pauses when playing, resumes when paused; false when there is nothing to resume. */
    fun togglePause(): Boolean = when (player.mediaPlayer.status().state()) {
        // Only PLAYING and PAUSED are toggled. Any other state, such as OPENING or ENDED, gives
        // false and changes nothing.
        State.PLAYING -> true.also { player.mediaPlayer.controls().setPause(true) }
        State.PAUSED -> true.also { player.mediaPlayer.controls().setPause(false) }
        else -> false
    }

    fun release() = player.release()
}
