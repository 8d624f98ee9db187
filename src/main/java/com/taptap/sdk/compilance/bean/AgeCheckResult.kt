/*
 * Deserialized age-check reply; a missing allow field decodes as false.
 */
package com.taptap.sdk.compilance.bean

import kotlinx.serialization.Serializable

@Serializable
data class AgeCheckResult(
    // 游戏允许状态
    val allow: Boolean = false
)
