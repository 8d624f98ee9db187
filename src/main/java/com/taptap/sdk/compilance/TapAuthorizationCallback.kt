package com.taptap.sdk.compilance

import com.taptap.sdk.compilance.bean.IdentityVerifyState

/**
 * Outcomes of verifying through the TapTap account.
 */
interface TapAuthorizationCallback {
    fun onSuccess(identifyState: IdentityVerifyState)

    fun onFail(e: Throwable?)

    fun onCancel()

    fun goToRealNameManual()

    fun goToUnderReview()
}
