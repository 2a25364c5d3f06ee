/*
 * Drives playback of the queue. play and the actions move the queue, and start sets the song on
 * the repository, loads its lyric, resolves its uri by drive type for the player and posts a meta
 * event. Player callbacks feed back in: a position change updates the lyric line, and the end of a
 * track starts the next one, wrapping to the first.
 */
package com.norvitix.puremusic.player

import com.norvitix.puremusic.AppRepository
import com.norvitix.puremusic.drive.DriveFileResolver
import com.norvitix.puremusic.media.compose.feature.vip.VipManager
import com.norvitix.puremusic.media.d.EventBus
import com.norvitix.puremusic.media.h.MusicController
import com.norvitix.puremusic.media.i.PlayQueueStore
import com.norvitix.puremusic.media.util.LyricUtilV2
import com.norvitix.puremusic.model.Song

/** Plays the queue through the player and keeps the repository, events and lyric in step. */
class PlaybackController(
    val vipManager: VipManager,
    private val player: PlayerWrapper,
    private val queue: PlayQueueStore,
    private val repo: AppRepository,
) : MusicController, PlayerWrapper.Listener {

    override fun play(songs: List<Song>, index: Int) {
        queue.set(songs, index)
        start(queue.current())
    }

    private fun start(song: Song?) {
        song ?: return
        repo.currentSong = song
        LyricUtilV2.load(song)
        player.play(DriveFileResolver.get(song.driveType).resolve(song.uri))
        EventBus.post("EVENT_PLAYING_META_CHANGED", song)
    }

    override fun handleAction(action: String) {
        // Only the text after the last dot counts. togglepause starts the current song again when
        // there is nothing to pause or resume.
        when (action.substringAfterLast('.')) {
            "togglepause" -> if (!player.togglePause()) start(queue.current())
            "rewind" -> start(queue.move(-1))
            "skip" -> start(queue.move(1))
        }
    }

    override fun onPlayStateChanged(playing: Boolean) = EventBus.post("EVENT_PLAY_STATE_CHANGED", playing)

    override fun onPositionChanged(positionMs: Long) = LyricUtilV2.update(positionMs)

    override fun onFinished() = start(queue.move(1))

    fun release() = player.release()
}
