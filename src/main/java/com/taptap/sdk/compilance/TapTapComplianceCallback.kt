package com.taptap.sdk.compilance

/**
 * Receives the compliance result codes (500 may play, 1000 exit, 1001 switch account, 1030, 1050,
 * 1095, 1100, 1200, 9002 ...) with their optional extras (title, description).
 */
interface TapTapComplianceCallback {
    fun onComplianceResult(code: Int, extra: Map<String, Any>?)
}
