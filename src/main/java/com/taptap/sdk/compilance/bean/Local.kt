package com.taptap.sdk.compilance.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Rules the device applies itself.
 */
@Serializable
data class Local(
    @SerialName("time_range")
    val timeRange: TimeRangeConfig? = null
)
