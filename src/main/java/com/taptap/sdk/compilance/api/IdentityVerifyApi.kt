/*
 * Wraps the real-name and anti-addiction endpoints in one object, and each call starts a
 * background job through runAsync and reports through a TapTapCallback. Every call takes the same
 * path: it may serialize a request bean to JSON, builds a request from getNetApi(), adds
 * test_mode=1 in the test environment and attaches the current user's anti-addiction token header.
 * It then runs a TapHttpCall that decodes the response into a bean, with default retry and
 * backoff. Identity results are posted to the main thread with dispatchMain, while checkPlay and
 * the early local-check failures call back on the job's own thread. The only shared mutable state
 * is the retry counter used by getTokenWithTapToken.
 */
package com.taptap.sdk.compilance.api

import com.taptap.sdk.compilance.bean.CheckPlayResult
import com.taptap.sdk.compilance.bean.IdentityVerifyState
import com.taptap.sdk.compilance.bean.request.HeartbeatRequestParams
import com.taptap.sdk.compilance.bean.request.IdentityVerifyRequestParams
import com.taptap.sdk.compilance.bean.request.UpgradeTokenRequestParams
import com.taptap.sdk.compilance.extensions.dispatchMain
import com.taptap.sdk.compilance.extensions.runAsync
import com.taptap.sdk.compilance.internal.TapComplianceInternal
import com.taptap.sdk.compilance.internal.TapComplianceSettings
import com.taptap.sdk.compilance.internal.TapComplianceApiKt.getAuthorization
import com.taptap.sdk.compilance.internal.TapComplianceApiKt.getHost
import com.taptap.sdk.compilance.internal.TapComplianceLoggerKt.LOGGER_TAG
import com.taptap.sdk.compilance.internal.TapComplianceLoggerKt.logInfo
import com.taptap.sdk.compilance.internal.TapComplianceApiKt.getNetApi
import com.taptap.sdk.compilance.model.PlayLogModel
import com.taptap.sdk.compilance.model.TapLoginModel
import com.taptap.sdk.compilance.model.UserModel
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.extensions.isTokenExpired
import com.taptap.sdk.kit.internal.http.TapHttpException
import com.taptap.sdk.kit.internal.http.call.TapHttpCall
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpParser
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpRetry
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.login.AccessToken
import kotlinx.coroutines.Job
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.serializer
import org.json.JSONObject

internal object IdentityVerifyApi {

    /**
     * Exchanges the cached legacy (v1) token for an anti-addiction token; the returned Job lets
     * the caller cancel or wait for the exchange.
     */
    fun upgradeToken(callback: TapTapCallback<IdentityVerifyState>): Job = runAsync {
        val token = TapComplianceSettings.getCachedLegacyAccessToken()
        // Rejects an empty or null token string and a null or negative second value before any
        // request is made: a null second becomes -1 and fails, while 0 passes. This early failure
        // calls the callback directly on the background thread, not through dispatchMain.
        if (token.first.isNullOrEmpty() || (token.second ?: -1) < 0) {
            callback.onFail(TapTapException("legacy token invalid"))
            return@runAsync
        } else {
            TapLogger.logi(
                LOGGER_TAG,
                "has cached v1 token"
            )
        }

        val params = UpgradeTokenRequestParams(token.first)
        // If encoding throws, the error is logged and requestBody becomes null, so the body below
        // falls back to an empty JSONObject and the request is still sent.
        val requestBody = try {
            TapJson.json.encodeToString(
                TapJson.json.serializersModule.serializer<UpgradeTokenRequestParams>(),
                params
            )
        } catch (e: Exception) {
            TapLogger.loge("TapJson", throwable = e)
            null
        }
        val queries = mutableMapOf<String, String>()
        val param = getNetApi().postJson("/real-name/v1/anti-addiction-token-upgrade")
        for ((key, value) in queries) {
            param.addQuery(key, value)
        }
        // The encoded string is parsed back into an org.json object because the body is added as a
        // JSONObject.
        val body = if (requestBody != null) JSONObject(requestBody) else JSONObject()
        // test_mode=1 is added only in the test environment, so production requests carry no such
        // query.
        if (TapComplianceInternal.isTestEnvironment()) {
            param.addQuery("test_mode", "1")
        }
        param.addBody(body)
        logInfo("TapComplianceApi post: body=$body")
        // With no current user the header is still sent, with an empty value, rather than left
        // out; addHeader returns the request used for the call.
        val request = param.addHeader(
            "X-TAP-Anti-Addiction-Token",
            UserModel.getCurrentUser()?.accessToken ?: ""
        )
        // The parser turns the response's JSON object into IdentityVerifyState, and both a null
        // object and a decoding exception give null, with the exception logged. Retries use the
        // SDK default policy driven by the request's own backoff handler.
        val result = TapHttpCall<IdentityVerifyState>(
            request,
            TapHttpParser.SdkDefaultParser { jsonObject: JsonObject? ->
                try {
                    if (jsonObject == null) {
                        null
                    } else {
                        TapJson.json.decodeFromJsonElement(
                            TapJson.json.serializersModule.serializer<IdentityVerifyState?>(),
                            jsonObject
                        )
                    }
                } catch (e: Exception) {
                    TapLogger.loge("TapJson", throwable = e)
                    null
                }
            },
            TapHttpRetry.SdkDefault(request.backoffHandler)
        ).enqueueResult()

        result.onSuccess { data ->
            dispatchMain {
                callback.onSuccess(data)
            }
        }

        // Any failure reports a wrapped message and clears the legacy token cached for
        // TapComplianceInternal.userId. The clearing runs in this job and does not wait for the
        // posted callback.
        result.onFailure {
            dispatchMain {
                callback.onFail(TapTapException("upgrade token failed, cause=${it.message}"))
            }
            TapComplianceSettings.clearLegacyCachedToken(TapComplianceInternal.userId)
        }
    }

    /**
     * Submits a name and ID number typed in by the user. The callback is optional: when it is null
     * the request still runs, but its outcome is dropped.
     */
    fun requestIdentityVerifyInfoManually(
        name: String,
        idCard: String,
        callback: TapTapCallback<IdentityVerifyState>? = null
    ): Job = runAsync {
        val params = IdentityVerifyRequestParams(name, idCard)
        val requestBody = try {
            TapJson.json.encodeToString(
                TapJson.json.serializersModule.serializer<IdentityVerifyRequestParams>(),
                params
            )
        } catch (e: Exception) {
            TapLogger.loge("TapJson", throwable = e)
            null
        }
        val queries = mutableMapOf<String, String>()
        val param = getNetApi().postJson("/real-name/v1/anti-addiction-token-manual")
        for ((key, value) in queries) {
            param.addQuery(key, value)
        }
        val body = if (requestBody != null) JSONObject(requestBody) else JSONObject()
        if (TapComplianceInternal.isTestEnvironment()) {
            param.addQuery("test_mode", "1")
        }
        param.addBody(body)
        // The body holds the real name and ID number, so only the request is logged.
        logInfo("TapComplianceApi post: manual identity verification")
        val request = param.addHeader(
            "X-TAP-Anti-Addiction-Token",
            UserModel.getCurrentUser()?.accessToken ?: ""
        )
        val result = TapHttpCall<IdentityVerifyState>(
            request,
            TapHttpParser.SdkDefaultParser { jsonObject: JsonObject? ->
                try {
                    if (jsonObject == null) {
                        null
                    } else {
                        TapJson.json.decodeFromJsonElement(
                            TapJson.json.serializersModule.serializer<IdentityVerifyState?>(),
                            jsonObject
                        )
                    }
                } catch (e: Exception) {
                    TapLogger.loge("TapJson", throwable = e)
                    null
                }
            },
            TapHttpRetry.SdkDefault(request.backoffHandler)
        ).enqueueResult()

        result.onSuccess { data ->
            dispatchMain {
                callback?.onSuccess(data)
            }
        }

        // Unlike upgradeToken, a failure here only reports and clears no cached token.
        result.onFailure {
            dispatchMain {
                callback?.onFail(TapTapException("requestIdentityVerifyInfo, cause=${it.message}"))
            }
        }
    }

    /**
     * Reads the verification state the server holds for the current anti-addiction token; it sends
     * no body, so only the header identifies the user.
     */
    fun requestIdentityVerifyInfoRemotely(callback: TapTapCallback<IdentityVerifyState>): Job = runAsync {
        val queries = mutableMapOf<String, String>()
        val headers = mutableMapOf<String, String>()
        val param = getNetApi().get("/real-name/v1/anti-addiction-token")
        for ((key, value) in queries) {
            param.addQuery(key, value)
        }
        for ((key, value) in headers) {
            param.addHeader(key, value)
        }
        if (TapComplianceInternal.isTestEnvironment()) {
            param.addQuery("test_mode", "1")
        }
        val request = param.addHeader(
            "X-TAP-Anti-Addiction-Token",
            UserModel.getCurrentUser()?.accessToken ?: ""
        )
        val result = TapHttpCall<IdentityVerifyState>(
            request,
            TapHttpParser.SdkDefaultParser { jsonObject: JsonObject? ->
                try {
                    if (jsonObject == null) {
                        null
                    } else {
                        TapJson.json.decodeFromJsonElement(
                            TapJson.json.serializersModule.serializer<IdentityVerifyState?>(),
                            jsonObject
                        )
                    }
                } catch (e: Exception) {
                    TapLogger.loge("TapJson", throwable = e)
                    null
                }
            },
            TapHttpRetry.SdkDefault(request.backoffHandler)
        ).enqueueResult()

        result.onSuccess { data ->
            dispatchMain {
                callback.onSuccess(data)
            }
        }

        result.onFailure {
            dispatchMain {
                callback.onFail(TapTapException("verify remotely failed, cause=${it.message}"))
            }
        }
    }

    @Volatile
    private var tapAuthRequestRetryCount: Int = 1
    /**
     * Fetches the verification state with a TapTap login token and signs the request with the
     * token's kid and macKey. Unlike the other calls it returns Unit, so the caller gets no Job to
     * cancel or join.
     */
    fun getTokenWithTapToken(
        token: AccessToken?,
        callback: TapTapCallback<IdentityVerifyState>
    ) {
        runAsync {
            // The token is checked locally first; if the check fails, the callback is called on
            // this background thread and no request is sent.
            if (!TapLoginModel.INSTANCE.checkAccessTokenLocally(token)) {
                callback.onFail(TapTapException("no valid access token found"))
                return@runAsync
            }

            // Builds the Authorization value from the full URL, the method and the MAC key. The
            // signed URL and the path given to get() below name the same endpoint, so keep them in
            // step when changing either. A null token or a null signature leaves the header out.
            val auth = token?.let { accessToken ->
                val host = getHost()
                getAuthorization(
                    "https://$host/real-name/v1/anti-addiction-token-taptap?client_id=${TapComplianceInternal.clientId}",
                    "GET",
                    accessToken.kid,
                    accessToken.macKey
                )?.let {
                    mapOf("Authorization" to it)
                }
            } ?: mapOf()

            val queries = mutableMapOf<String, String>()
            val param = getNetApi().get("/real-name/v1/anti-addiction-token-taptap")
            for ((key, value) in queries) {
                param.addQuery(key, value)
            }
            for ((key, value) in auth) {
                param.addHeader(key, value)
            }
            if (TapComplianceInternal.isTestEnvironment()) {
                param.addQuery("test_mode", "1")
            }
            val request = param.addHeader(
                "X-TAP-Anti-Addiction-Token",
                UserModel.getCurrentUser()?.accessToken ?: ""
            )
            val result = TapHttpCall<IdentityVerifyState>(
                request,
                TapHttpParser.SdkDefaultParser { jsonObject: JsonObject? ->
                    try {
                        if (jsonObject == null) {
                            null
                        } else {
                            TapJson.json.decodeFromJsonElement(
                                TapJson.json.serializersModule.serializer<IdentityVerifyState?>(),
                                jsonObject
                            )
                        }
                    } catch (e: Exception) {
                        TapLogger.loge("TapJson", throwable = e)
                        null
                    }
                },
                TapHttpRetry.SdkDefault(request.backoffHandler)
            ).enqueueResult()

            // A success resets the counter, so a later call may retry again.
            result.onSuccess { state ->
                tapAuthRequestRetryCount = 1
                dispatchMain {
                    callback.onSuccess(state)
                }
            }

            result.onFailure {
                // the server rejected the request time: retry once with a fresh signature
                if (it is TapHttpException.ServerError) {
                    // Only an "invalid_time" server error is retried. The counter is shared by
                    // every call on this object, drops to 0 here, and goes back to 1 when the outcome
                    // reaches the callback. So a chain of failures retries at most once.
                    if (it.error.error == "invalid_time" && tapAuthRequestRetryCount > 0) {
                        --tapAuthRequestRetryCount

                        // The retry re-enters this method, so it signs again in a new job, and
                        // this job returns without calling back; only the retry's outcome reaches
                        // the callback. Trace: a first invalid_time moves the counter from 1 to 0
                        // and retries, and a second invalid_time finds 0, resets it to 1 and
                        // fails.
                        getTokenWithTapToken(
                            token = token,
                            callback = callback
                        )
                        return@onFailure
                    }
                }

                // Every other failure, including invalid_time once the retry is spent, resets the
                // counter and reports the exception message, or an empty string when there is
                // none.
                tapAuthRequestRetryCount = 1
                dispatchMain {
                    callback.onFail(TapTapException(it.message ?: ""))
                }
            }
        }
    }

    /**
     * Sends a heartbeat for the current play session and returns the server's CheckPlayResult.
     */
    fun checkPlay(callback: TapTapCallback<CheckPlayResult>): Job = runAsync {
        // The session id is read from PlayLogModel at call time, so the heartbeat belongs to
        // whatever session is current when the job starts.
        val params = HeartbeatRequestParams(PlayLogModel.sessionId)
        val requestBody = try {
            TapJson.json.encodeToString(
                TapJson.json.serializersModule.serializer<HeartbeatRequestParams>(),
                params
            )
        } catch (e: Exception) {
            TapLogger.loge("TapJson", throwable = e)
            null
        }
        val queries = mutableMapOf<String, String>()
        val param = getNetApi().postJson("/anti-addiction/v1/heartbeat")
        for ((key, value) in queries) {
            param.addQuery(key, value)
        }
        // As in the other POST calls, a failed encoding still sends the heartbeat, but with an
        // empty JSON body.
        val body = if (requestBody != null) JSONObject(requestBody) else JSONObject()
        if (TapComplianceInternal.isTestEnvironment()) {
            param.addQuery("test_mode", "1")
        }
        param.addBody(body)
        logInfo("TapComplianceApi post: body=$body")
        val request = param.addHeader(
            "X-TAP-Anti-Addiction-Token",
            UserModel.getCurrentUser()?.accessToken ?: ""
        )
        val result = TapHttpCall<CheckPlayResult>(
            request,
            TapHttpParser.SdkDefaultParser { jsonObject: JsonObject? ->
                try {
                    if (jsonObject == null) {
                        null
                    } else {
                        TapJson.json.decodeFromJsonElement(
                            TapJson.json.serializersModule.serializer<CheckPlayResult?>(),
                            jsonObject
                        )
                    }
                } catch (e: Exception) {
                    TapLogger.loge("TapJson", throwable = e)
                    null
                }
            },
            TapHttpRetry.SdkDefault(request.backoffHandler)
        ).enqueueResult()

        // Both outcomes here call back on the background thread without dispatchMain, so the
        // callback must not assume it runs on the main thread.
        result.onSuccess {
            callback.onSuccess(it)
        }

        result.onFailure {
            // An expired token goes to notifyMessageInternal with code 9001 instead of the
            // callback, so the callback gets nothing in that case; any other failure reaches
            // onFail with a wrapped message.
            if (it.isTokenExpired()) {
                TapComplianceInternal.notifyMessageInternal(9001)
            } else {
                callback.onFail(TapTapException("checkPlay failed, cause=${it.message}"))
            }
        }
    }

}
