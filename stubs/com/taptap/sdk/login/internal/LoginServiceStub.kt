// Plain stand-in for the sign-in service: holds the account the host signs in and signs requests with its MAC key.
package com.taptap.sdk.login.internal

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.taptap.sdk.compilance.internal.TapComplianceApiKt
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.login.AccessToken
import com.taptap.sdk.login.TapTapAccount
import com.taptap.sdk.login.api.LoginService

object LoginServiceStub : LoginService {
    /** The signed-in account, set by the host; none by default. */
    @Volatile
    var account: TapTapAccount? = null

    override fun getCurrentTapAccount(): TapTapAccount? = account

    /**
     * Grants [scopes] to the signed-in account's token and answers with it, or cancels when no
     * account is signed in. [force] is not used: there is no sign-in screen to show.
     */
    override fun authWithScopeInternal(
        activity: Activity,
        scopes: Array<String>,
        force: Boolean,
        callback: TapTapCallback<AccessToken>,
    ) {
        Handler(Looper.getMainLooper()).post {
            val current = account?.accessToken
            if (current == null) {
                callback.onCancel()
            } else {
                val token = AccessToken(current.kid, current.macKey, current.scopes + scopes)
                account = TapTapAccount(token)
                callback.onSuccess(token)
            }
        }
    }

    /** Signs with the account's MAC key in the same header format as the library's own signing. */
    override fun obtainAuthorization(url: String, method: String): String? =
        account?.accessToken?.let { TapComplianceApiKt.getAuthorization(url, method, it.kid, it.macKey) }
}
