/*
 * Serializable title and description pair; absent fields decode as empty strings.
 */
package com.taptap.sdk.compilance.bean

import kotlinx.serialization.Serializable

@Serializable
data class TipsDesc(
    val title: String? = "",
    val description: String? = ""
)
