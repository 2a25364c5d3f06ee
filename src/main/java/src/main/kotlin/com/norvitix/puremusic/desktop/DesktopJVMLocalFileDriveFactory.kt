package com.norvitix.puremusic.desktop

import com.norvitix.puremusic.media.compose.feature.root.bd
import com.norvitix.puremusic.media.util.ak
import com.norvitix.puremusic.util.P

/**
 * Adding a file source hands it to the local song reader; QR login is not offered.
 */
class DesktopJVMLocalFileDriveFactory: P(1) {

    private val localSongReaderV2 = ak()

    override val isSupportQRLogin: Boolean
        get() = false

    override fun onAddClick(fileSource: Any) {
        // The cast throws if the source is not a bd.
        localSongReaderV2.a(fileSource as bd)
    }
}
