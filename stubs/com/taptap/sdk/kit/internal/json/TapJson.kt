// Stand-in for the maker's JSON helper over kotlinx-serialization; every helper returns null on failure.
package com.taptap.sdk.kit.internal.json

import com.taptap.sdk.kit.internal.TapLogger
import kotlinx.serialization.json.Json

object TapJson {
    /** Ignores unknown keys and writes default values. */
    val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    inline fun <reified T> toJson(obj: T): String? = encodeToString(obj)

    inline fun <reified T> encodeToString(obj: T): String? = try {
        json.encodeToString(obj)
    } catch (e: Exception) {
        TapLogger.loge("TapJson", throwable = e)
        null
    }

    inline fun <reified T> fromJson(text: String): T? = try {
        json.decodeFromString<T>(text)
    } catch (e: Exception) {
        TapLogger.loge("TapJson", throwable = e)
        null
    }
}
