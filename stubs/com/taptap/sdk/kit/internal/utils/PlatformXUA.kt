// Stand-in for the maker's user-agent registry, where modules add their name/version entries.
package com.taptap.sdk.kit.internal.utils

import java.util.concurrent.ConcurrentHashMap

object PlatformXUA {
    private val entries = ConcurrentHashMap<String, String>()

    @JvmStatic
    fun addUAInner(key: String, value: String) {
        entries[key] = value
    }
}
