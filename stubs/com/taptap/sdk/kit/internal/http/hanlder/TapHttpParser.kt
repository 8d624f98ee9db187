// Stand-in for the maker's response parser: turns the envelope's `data` object into the result.
package com.taptap.sdk.kit.internal.http.hanlder

import kotlinx.serialization.json.JsonObject

interface TapHttpParser<T> {
    /** Returns the result for [data], or null when it cannot be read (a failure). */
    fun parse(data: JsonObject?): T?

    class SdkDefaultParser<T>(private val block: (JsonObject?) -> T?) : TapHttpParser<T> {
        override fun parse(data: JsonObject?): T? = block(data)
    }
}
