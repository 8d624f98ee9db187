// Plain stand-in for the sign-in service: holds the account the host signs in and signs requests with its MAC key.
package com.taptap.sdk.login.internal

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.http.TapTime
import com.taptap.sdk.login.AccessToken
import com.taptap.sdk.login.TapTapAccount
import com.taptap.sdk.login.api.LoginService
import java.net.URI
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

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

    /** `MAC id,ts,nonce,mac` where mac is HmacSHA1 over ts, nonce, method, path, host and port 443. */
    override fun obtainAuthorization(url: String, method: String): String? {
        val token = account?.accessToken ?: return null
        val uri = URI(url)
        val path = uri.rawPath + (uri.rawQuery?.let { "?$it" } ?: "")
        val ts = (TapTime.currentTimeInMillis / 1000).toString().padStart(10, '0')
        val nonce = (1..5).map { "abcdefghijklmnopqrstuvwxyz0123456789".random() }.joinToString("")
        val hmac = Mac.getInstance("HmacSHA1")
        hmac.init(SecretKeySpec(token.macKey.toByteArray(), "HmacSHA1"))
        val text = "$ts\n$nonce\n$method\n$path\n${uri.host}\n443\n\n"
        val mac = Base64.getEncoder().encodeToString(hmac.doFinal(text.toByteArray()))
        return "MAC id=\"${token.kid}\",ts=\"$ts\",nonce=\"$nonce\",mac=\"$mac\""
    }
}
