// Stand-in for the maker's identifier store: the signed-in open id and the game's user id.
package com.taptap.sdk.kit.internal.identifier

object TapIdentifierUtil {
    @Volatile
    var openId: String? = null

    /** Sent with every request as X-Tap-Game-User-Id. */
    @Volatile
    var gameUserId: String? = null
}
