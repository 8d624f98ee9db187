package com.taptap.sdk.compilance

import com.taptap.sdk.compilance.bean.IdentityVerifyState

/**
 * Outcomes of the manual real-name dialog.
 */
interface RealNameVerifyCallback {
    fun onCloseRealName()

    fun onRealNameResult(result: IdentityVerifyState)
}
