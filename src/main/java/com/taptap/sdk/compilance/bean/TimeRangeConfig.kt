/*
 * Serializable time window with optional tips text and holiday strings.
 */
package com.taptap.sdk.compilance.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent time keys decode as empty strings.
 */
@Serializable
data class TimeRangeConfig(
    @SerialName("time_start")
    val timeStart: String? = "",
    @SerialName("time_end")
    val timeEnd: String? = "",

    val text: UITipsText? = null,
    val holidays: List<String>? = null

)
