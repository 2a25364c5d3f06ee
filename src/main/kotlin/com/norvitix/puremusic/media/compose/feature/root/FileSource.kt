package com.norvitix.puremusic.media.compose.feature.root

/** A folder, file or http(s) URL given in the Library's path field. */
data class FileSource(val path: String)
