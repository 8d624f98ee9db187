/*
 * Holds the two compliance flags as a serializable SDK options object. Its string form is the JSON
 * encoding made with the shared TapJson instance.
 */
package com.taptap.sdk.compilance.option

import com.taptap.sdk.core.TapTapSdkBaseOptions
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString

@Serializable
class TapTapComplianceOptions(
    val showSwitchAccount: Boolean = false,
    val useAgeRange: Boolean = true,
) : TapTapSdkBaseOptions {

    override fun toString(): String {
        val json = TapJson.json
        val result = try {
            json.encodeToString(this)
        } catch (e: Exception) {
            TapLogger.loge("TapJson", throwable = e)
            null
        }
        // If encoding throws, the error is logged and null reaches checkNotNull. toString then
        // throws IllegalStateException rather than returning null.
        return checkNotNull(result)
    }

}
