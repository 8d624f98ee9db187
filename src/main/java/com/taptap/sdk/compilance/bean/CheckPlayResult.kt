package com.taptap.sdk.compilance.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Heartbeat answer: seconds the user may still play, and the text to show.
 */
@Serializable
data class CheckPlayResult(
    @SerialName("remain_time")
    var remainTime: Int = 0,
    var title: String? = "",
    var description: String? = ""
)
