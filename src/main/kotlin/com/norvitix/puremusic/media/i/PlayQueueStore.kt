package com.norvitix.puremusic.media.i

import com.norvitix.puremusic.model.Song

/** The songs being played and the index of the current one. */
class PlayQueueStore private constructor() {
    var songs: List<Song> = emptyList()
        private set
    /**
     * -1 means no current song, and current() then returns null.
     */
    var index = -1
        private set

    @Synchronized
    fun set(songs: List<Song>, index: Int) {
        this.songs = songs
        this.index = index
    }

    fun current(): Song? = songs.getOrNull(index)

    /** Moves by step, wrapping around the queue; null for an empty queue. */
    @Synchronized
    fun move(step: Int): Song? {
        if (songs.isEmpty()) return null
        // floorMod keeps the index in range for negative steps: index 0, step -1, size 5 gives 4.
        index = Math.floorMod(index + step, songs.size)
        return current()
    }

    companion object {
        private val instance = PlayQueueStore()

        fun getInstance() = instance
    }
}
