// Stand-in: the VIP server is not rebuilt here. This manager keeps what it is given and always
// answers "not VIP"; nothing in the program unlocks VIP.
package com.norvitix.puremusic.media.compose.feature.vip.server

import com.norvitix.puremusic.media.compose.feature.vip.VipManager
import java.net.http.HttpClient

class ServerVipManager(
    val deviceId: String,
    val baseUrl: String,
    val channel: String,
    val versionCode: Int,
    val client: HttpClient,
    val versionName: String,
    val debug: Boolean,
) : VipManager {
    /**
     * Always false. The constructor values are only kept.
     */
    override fun isVip(): Boolean = false
}
