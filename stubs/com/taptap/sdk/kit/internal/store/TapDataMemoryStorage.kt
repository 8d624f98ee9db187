// Stand-in for the maker's in-memory key-value store shared between modules.
package com.taptap.sdk.kit.internal.store

import java.util.concurrent.ConcurrentHashMap

object TapDataMemoryStorage {
    private val values = ConcurrentHashMap<String, String>()

    /** A null value removes the key. */
    fun put(key: String, value: String?) {
        if (value == null) values.remove(key) else values[key] = value
    }

    fun get(key: String): String? = values[key]
}
