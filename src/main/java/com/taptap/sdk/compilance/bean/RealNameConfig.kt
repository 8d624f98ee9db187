/*
 * Holds the real-name settings decoded with kotlinx.serialization from snake_case keys: whether
 * manual entry is offered, and one Prompt for each dialog. Every field has a default, so an absent
 * key decodes to false, null or an empty string instead of failing the decode.
 */
package com.taptap.sdk.compilance.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Texts of the real-name dialogs and whether manual entry is offered.
 */
@Serializable
data class RealNameConfig(
    @SerialName("manual_auth_enable")
    val manualAuthEnable: Boolean = false,
    @SerialName("real_name_text")
    val realNameText: RealNameText? = null
) {
    /**
     * Each of the four prompts is null when its key is absent, so whoever shows a dialog needs its
     * own fallback text.
     */
    @Serializable
    data class RealNameText(
        @SerialName("tap_auth") val tapAuth: Prompt? = null,
        @SerialName("manual_auth") val manualAuth: Prompt? = null,
        @SerialName("auth_failed") val authFailed: Prompt? = null,
        @SerialName("auth_waiting") val authWaiting: Prompt? = null
    )

    /** One dialog's texts; [description] is HTML. */
    @Serializable
    data class Prompt(
        val title: String? = "",
        val description: String? = "",
        @SerialName("positive_button_text") val positiveButtonText: String? = "",
        @SerialName("negative_button_text") val negativeButtonText: String? = ""
    )
}
