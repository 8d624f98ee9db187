package com.taptap.sdk.compilance

import android.app.Activity
import com.taptap.sdk.compilance.bean.CheckPaymentResult
import com.taptap.sdk.compilance.internal.TapComplianceInternal
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import kotlinx.serialization.json.JsonElement

/**
 * A thin facade: every call delegates to TapComplianceInternal, and this object keeps no state of
 * its own.
 */
object TapTapCompliance {

    /**
     * Starts compliance for the given user.
     */
    @JvmStatic
    fun startup(activity: Activity, userId: String) {
        TapComplianceInternal.startupWithTapTap(activity, userId)
    }

    /**
     * Register a compliance callback.
     */
    @JvmStatic
    fun registerComplianceCallback(callback: TapTapComplianceCallback) {
        TapComplianceInternal.registerComplianceCallback(callback)
    }

    /**
     * Unregister compliance callback.
     * @param callback The callback to unregister.
     */
    @JvmStatic
    fun unregisterComplianceCallback(callback: TapTapComplianceCallback) {
        TapComplianceInternal.unregisterComplianceCallback(callback)
    }

    /**
     * Set test environment.
     */
    @JvmStatic
    fun setTestEnvironment(activity: Activity, enable: Boolean) {
        TapComplianceInternal.setTestEnvironment(activity, enable)
    }

    /**
     * Unbinds the current user.
     */
    @JvmStatic
    fun exit() {
        TapComplianceInternal.unbindUser()
    }

    /**
     * Submit the payment amount of the user.
     */
    @JvmStatic
    fun submitPayment(giftAmount: Int, callback: TapTapCallback<JsonElement?>? = null) {
        // Without @JvmOverloads the null default is not visible to Java. Java callers must pass
        // the callback explicitly, possibly as null.
        TapComplianceInternal.submitPayment(giftAmount, callback)
    }

    /**
     * Get access token of current user.
     */
    @JvmStatic
    fun getCurrentAccessToken(): String? {
        return TapComplianceInternal.currentAccessToken
    }

    /**
     * Get age range of current user.
     */
    @JvmStatic
    fun getAgeRange(): Int {
        return TapComplianceInternal.userAgeRange
    }

    /**
     * Get remaining time of current user.
     */
    @JvmStatic
    fun getRemainingTime(): Int {
        return TapComplianceInternal.remainingTime
    }

    /**
     * Check the payment limit for the given amount.
     */
    @JvmStatic
    fun checkPaymentLimit(
        activity: Activity,
        giftAmount: Int,
        callback: TapTapCallback<CheckPaymentResult>? = null
    ) {
        // As with submitPayment, Java callers must pass the callback argument themselves, since
        // the default applies only to Kotlin calls.
        TapComplianceInternal.checkPayment(activity, giftAmount, callback)
    }

}
