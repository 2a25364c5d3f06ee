/*
 * The one check callers use to tell whether VIP features apply.
 */
package com.norvitix.puremusic.media.compose.feature.vip

interface VipManager {
    fun isVip(): Boolean
}
