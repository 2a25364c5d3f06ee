package com.norvitix.puremusic.media.h

import com.norvitix.puremusic.model.Song

/** What the shortcuts and screens ask of playback. */
interface MusicController {
    /** "...action.togglepause", "...action.rewind" or "...action.skip". */
    fun handleAction(action: String)

    fun play(songs: List<Song>, index: Int)

    companion object {
        // Volatile, so a controller set on one thread is seen by the others. getInstance is null
        // until setInstance runs.
        @Volatile
        private var instance: MusicController? = null

        fun setInstance(controller: MusicController) {
            instance = controller
        }

        fun getInstance(): MusicController? = instance
    }
}
