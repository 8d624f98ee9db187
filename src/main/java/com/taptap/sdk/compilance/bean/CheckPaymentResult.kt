package com.taptap.sdk.compilance.bean

import kotlinx.serialization.Serializable

/**
 * Whether a purchase is allowed; when refused, the text to show.
 */
@Serializable
data class CheckPaymentResult(
    val status: Boolean = false,
    val title: String? = "",
    val description: String? = ""
)
