// Stand-in for the maker's server clock: local time plus the offset learned from each answer's `now`.
package com.taptap.sdk.kit.internal.http

object TapTime {
    @Volatile
    private var offsetMillis = 0L

    val currentTimeInMillis: Long
        get() = System.currentTimeMillis() + offsetMillis

    internal fun updateServerTime(nowSeconds: Long) {
        offsetMillis = nowSeconds * 1000 - System.currentTimeMillis()
    }
}
