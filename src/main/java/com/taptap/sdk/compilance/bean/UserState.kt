package com.taptap.sdk.compilance.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The user's age: [ageLimit] is negative when only [isAdult] is known.
 */
@Serializable
data class UserState(
    @SerialName("age_limit")
    val ageLimit: Int = -1,
    @SerialName("is_adult")
    val isAdult: Boolean = false
)
