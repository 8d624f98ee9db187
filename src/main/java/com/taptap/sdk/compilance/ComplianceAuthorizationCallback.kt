package com.taptap.sdk.compilance

import com.taptap.sdk.compilance.bean.IdentityVerifyState

/**
 * Outcomes of the authorization dialog.
 */
interface ComplianceAuthorizationCallback {
    /** The user goes to manual real-name entry; true when TapTap authorization failed first. */
    fun goToRealNameManual(loginAsDifferentAccount: Boolean)

    fun goToUnderReview()

    fun onCancel()

    /** The dialog was closed without verification. */
    fun onCloseRealName()

    fun onRealNameSuccess(identifyState: IdentityVerifyState)
}
