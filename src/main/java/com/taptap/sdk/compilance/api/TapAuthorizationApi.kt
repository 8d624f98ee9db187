/*
 * Runs the TapTap identity check. It shows a loading indicator, gets an identity access token
 * through TapLoginModel, then asks IdentityVerifyApi to turn that token into a verification state.
 * Each path dismisses the loading indicator before it calls a TapAuthorizationCallback method. A
 * "pass" state reports success and "waiting" routes to under review. A token or lookup failure, a
 * thrown exception or any other state falls back to manual real-name entry, and only a user
 * cancellation calls onCancel.
 */
package com.taptap.sdk.compilance.api

import android.app.Activity
import com.taptap.sdk.compilance.TapAuthorizationCallback
import com.taptap.sdk.compilance.bean.IdentityVerifyState
import com.taptap.sdk.compilance.internal.TapComplianceLoggerKt.logError
import com.taptap.sdk.compilance.model.TapLoginModel
import com.taptap.sdk.compilance.widget.ComplianceUIHelper
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.login.AccessToken

/**
 * [TapAuthorizationApi]
 *
 * 处理 taptap 实名部分逻辑
 *
 */
internal object TapAuthorizationApi {

    /**
     * The loading indicator stays visible until this lookup answers. The state is matched as exact
     * text, so any other value, including different letter case, goes to manual entry.
     */
    private fun uploadTapAuthorizationInfo(
        token: AccessToken,
        callback: TapAuthorizationCallback
    ) {
        IdentityVerifyApi.getTokenWithTapToken(token, object : TapTapCallback<IdentityVerifyState> {
            override fun onFail(exception: TapTapException) {
                logError(exception.message, exception)
                ComplianceUIHelper.dismissLoading()
                callback.goToRealNameManual()
            }

            override fun onSuccess(result: IdentityVerifyState) {
                ComplianceUIHelper.dismissLoading()
                when (result.verifyState) {
                    "pass" -> {
                        callback.onSuccess(result)
                    }

                    "waiting" -> {
                        callback.goToUnderReview()
                    }

                    else -> {
                        callback.goToRealNameManual()
                    }
                }
            }
        })
    }

    /**
     * safe
     */
    fun checkAuthorizationFromTapTap(activity: Activity, callback: TapAuthorizationCallback) {
        // This only catches exceptions thrown synchronously while the request starts; failures
        // reported later arrive through onFail instead.
        runCatching {
            ComplianceUIHelper.showLoading(activity)

            TapLoginModel.INSTANCE.getTapIdentifyToken(activity, object : TapTapCallback<AccessToken> {
                override fun onSuccess(result: AccessToken) {
                    // Loading is not dismissed here because uploadTapAuthorizationInfo dismisses
                    // it once the verification lookup answers.
                    uploadTapAuthorizationInfo(result, callback)
                }

                override fun onCancel() {
                    ComplianceUIHelper.dismissLoading()
                    ComplianceUIHelper.showToast(activity, "授权取消")
                    callback.onCancel()
                }

                override fun onFail(exception: TapTapException) {
                    ComplianceUIHelper.dismissLoading()
                    // 授权失败回调
                    ComplianceUIHelper.showToast(activity, "授权失败")
                    callback.goToRealNameManual()
                }
            })
        }.onFailure {
            it.printStackTrace()
            ComplianceUIHelper.dismissLoading()
            // 授权过程抛异常了
            callback.goToRealNameManual()
        }
    }
}
