// Stand-in for the sign-in service interface, with the members the library calls.
package com.taptap.sdk.login.api

import android.app.Activity
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.login.AccessToken
import com.taptap.sdk.login.TapTapAccount

interface LoginService {
    fun getCurrentTapAccount(): TapTapAccount?

    /** Asks the signed-in account for a token with [scopes]; answers [callback] on the main thread. */
    fun authWithScopeInternal(
        activity: Activity,
        scopes: Array<String>,
        force: Boolean,
        callback: TapTapCallback<AccessToken>,
    )

    /** The MAC Authorization header for [url] and [method], or null when no account is signed in. */
    fun obtainAuthorization(url: String, method: String): String?
}
