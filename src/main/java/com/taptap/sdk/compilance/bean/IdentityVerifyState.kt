package com.taptap.sdk.compilance.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A verification result: [verifyState] is "pass", "waiting" or "fail". Not a data class, so the
 * token stays out of logs.
 */
@Serializable
class IdentityVerifyState(
    @SerialName("identify_state")
    val verifyState: String = "",
    @SerialName("anti_addiction_token")
    val accessToken: String = "",
    /** -1 when unknown; fetchUserAntiConfig stores 110 or 100 for an adult or minor without age. */
    @SerialName("age_limit")
    var ageLimit: Int = -1
) {
    override fun toString() = "IdentityVerifyState(verifyState=$verifyState, ageLimit=$ageLimit)"
}
