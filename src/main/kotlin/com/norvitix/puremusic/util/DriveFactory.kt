package com.norvitix.puremusic.util

/** A source of songs the Library's Add button hands its FileSource to. */
abstract class DriveFactory(val type: Int) {
    abstract val isSupportQRLogin: Boolean

    /**
     * Takes Any, so nothing checks the argument type at compile time.
     */
    abstract fun onAddClick(fileSource: Any)
}
