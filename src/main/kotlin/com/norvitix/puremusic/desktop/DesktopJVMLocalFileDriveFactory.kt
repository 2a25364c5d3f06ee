/*
 * Local-file drive for the desktop JVM. It reports no QR login support, and it passes each chosen
 * file source to one song reader that it creates per factory.
 */
package com.norvitix.puremusic.desktop

import com.norvitix.puremusic.media.compose.feature.root.FileSource
import com.norvitix.puremusic.media.util.LocalSongReaderV2
import com.norvitix.puremusic.util.DriveFactory

class DesktopJVMLocalFileDriveFactory: DriveFactory(1) {

    private val localSongReaderV2 = LocalSongReaderV2()

    override val isSupportQRLogin: Boolean
        get() = false

    override fun onAddClick(fileSource: Any) {
        // The cast throws if the source is not a FileSource.
        localSongReaderV2.read(fileSource as FileSource)
    }
}
