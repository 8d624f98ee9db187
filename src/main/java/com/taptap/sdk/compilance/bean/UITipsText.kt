/*
 * Serializable pair of allow and reject TipsDesc texts; either may be null.
 */
package com.taptap.sdk.compilance.bean

import kotlinx.serialization.Serializable

@Serializable
public data class UITipsText(
    val allow: TipsDesc? = null,
    val reject: TipsDesc? = null
)
