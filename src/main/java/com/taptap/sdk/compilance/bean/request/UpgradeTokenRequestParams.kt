/*
 * Request body holding an optional version-one token, serialized under the anti_addiction_token_v1
 * key.
 */
package com.taptap.sdk.compilance.bean.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UpgradeTokenRequestParams(
    @SerialName("anti_addiction_token_v1")
    val v1Token: String? = null
)
