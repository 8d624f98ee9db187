/*
 * Policy settings mapped from snake_case JSON keys. Absent fields decode to empty strings or 0,
 * while explicit nulls stay null.
 */
package com.taptap.sdk.compilance.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AntiPolicy(
    @SerialName("policy_active") val policyActive: String? = "",
    @SerialName("policy_model") val policyModel: String? = "",
    @SerialName("policy_heartbeat_interval") val policyHeartbeatInterval: Int? = 0,
)
