/*
 * Serializable bundle of real-name state, anti-addiction policy, content-rating result and local
 * data; renamed fields map snake_case keys, and missing fields stay null.
 */
package com.taptap.sdk.compilance.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class UserAntiConfig(
    @SerialName("real_name")
    val realNameState: UserState? = null,
    @SerialName("anti_addiction")
    val antiAddiction: AntiPolicy? = null,
    @SerialName("content_rating_check")
    val ageCheckResult: AgeCheckResult? = null,
    val local: Local? = null
)
