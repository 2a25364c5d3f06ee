package com.norvitix.puremusic.desktop

import androidx.compose.d.B.aa
import com.norvitix.puremusic.media.k.c
import kotlinx.coroutines.flow.FlowCollector

// Saves the lyric window's absolute position
object DesktopLyricWindowCollector: FlowCollector<aa> {
    override suspend fun emit(value: aa) {
        // Only absolute positions are saved; other position kinds are ignored.
        if (value is aa.a_2) {
            c.A(value.a().toInt())
            c.B(value.b().toInt())
        }
    }
}
