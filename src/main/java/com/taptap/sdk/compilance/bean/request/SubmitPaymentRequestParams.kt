/*
 * Serializable request body whose single integer amount has no default, so it must always be
 * supplied.
 */
package com.taptap.sdk.compilance.bean.request

import kotlinx.serialization.Serializable

@Serializable
internal data class SubmitPaymentRequestParams(
    val amount: Int
)
