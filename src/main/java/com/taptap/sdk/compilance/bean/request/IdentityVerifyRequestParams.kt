/*
 * Serializable request body with name and idCard, the latter written under the key idcard.
 */
package com.taptap.sdk.compilance.bean.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class IdentityVerifyRequestParams(
    val name: String = "",
    @SerialName("idcard") val idCard: String = "",
)
