/*
 * Fetches two compliance configurations from the server: the global real-name config and the
 * anti-addiction config tied to the current user's token. Each fetch runs on a background job and
 * builds a GET request. In a test environment it adds a test_mode query, and it always attaches
 * the user's access token as a header. The response is decoded with a parser that turns bad or
 * missing bodies into null, and retries follow the request's backoff handler. On success the
 * result is cached through TapComplianceSettings and delivered on the main thread. On failure a
 * cached copy is used only when the error counts as a server error.
 */
package com.taptap.sdk.compilance.api

import com.taptap.sdk.compilance.bean.RealNameConfig
import com.taptap.sdk.compilance.bean.UserAntiConfig
import com.taptap.sdk.compilance.extensions.dispatchMain
import com.taptap.sdk.compilance.extensions.runAsync
import com.taptap.sdk.compilance.internal.TapComplianceInternal
import com.taptap.sdk.compilance.internal.TapComplianceSettings
import com.taptap.sdk.compilance.internal.TapComplianceLoggerKt.logInfo
import com.taptap.sdk.compilance.internal.TapComplianceApiKt.getNetApi
import com.taptap.sdk.compilance.model.UserModel
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.extensions.isServerError
import com.taptap.sdk.kit.internal.extensions.isTokenExpired
import com.taptap.sdk.kit.internal.http.call.TapHttpCall
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpParser
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpRetry
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.coroutines.Job
import kotlinx.serialization.json.decodeFromJsonElement

object ConfigApi {

    /**
     * Fetches the global configuration.
     */
    fun fetchRealNameConfig(callback: TapTapCallback<RealNameConfig>): Job {
        return runAsync {
            val queries = mutableMapOf<String, String>()
            val headers = mutableMapOf<String, String>()
            val param = getNetApi().get("/real-name/v1/get-global-config")
            for ((key, value) in queries) {
                param.addQuery(key, value)
            }
            for ((key, value) in headers) {
                param.addHeader(key, value)
            }
            // The test_mode flag is added only when TapComplianceInternal reports a test
            // environment; production requests carry no such query.
            if (TapComplianceInternal.isTestEnvironment()) {
                param.addQuery("test_mode", "1")
            }
            // The header is sent even when no user is logged in, with an empty value, so the
            // server decides how to treat an anonymous request.
            val requestParam = param.addHeader(
                "X-TAP-Anti-Addiction-Token",
                UserModel.currentUser?.accessToken.orEmpty()
            )
            // The retry policy takes its backoff from the same request object, so retries reuse
            // the built query and headers.
            val call = TapHttpCall(
                requestParam,
                TapHttpParser.SdkDefaultParser<RealNameConfig> { jsonObject ->
                    // Decodes the response body, logging and yielding null on failure
                    try {
                        // A missing body decodes to null rather than throwing, and a decode
                        // exception is logged and also yields null.
                        if (jsonObject == null) {
                            null
                        } else {
                            TapJson.json.decodeFromJsonElement<RealNameConfig>(jsonObject)
                        }
                    } catch (e: Exception) {
                        TapLogger.loge("TapJson", throwable = e)
                        null
                    }
                },
                TapHttpRetry.SdkDefault(requestParam.backoffHandler)
            )
            // enqueueResult yields a result that takes exactly one of the onSuccess or onFailure
            // branches.
            call.enqueueResult()
                .onSuccess { data ->
                    dispatchMain {
                        callback.onSuccess(data)
                    }
                    // 缓存配置信息到本地
                    TapComplianceSettings.cacheRealNameConfig(data)
                    // The in-memory copy is set along with the persisted cache, so later readers
                    // of realNameConfig see the fresh value.
                    TapComplianceSettings.realNameConfig = data
                }
                .onFailure {
                    // The cache is read on the background job before switching to the main thread.
                    val cachedConfig = TapComplianceSettings.getCachedRealNameConfig()
                    dispatchMain {
                        // Failures not classed as server errors report onFail even when a cache
                        // exists; a server error with an empty cache also falls through to onFail.
                        if (cachedConfig != null && it.isServerError()) {
                            // The in-memory setting is restored from the cache, so it matches what
                            // the caller receives.
                            TapComplianceSettings.realNameConfig = cachedConfig
                            callback.onSuccess(cachedConfig)
                            return@dispatchMain
                        }
                        // Throwable.message is nullable, so a failure without a message is
                        // reported with the text "null".
                        callback.onFail(TapTapException(it.message.toString()))
                    }
                }
        }
    }

    /**
     * Queries user configuration information, such as anti-addiction, etc.
     */
    fun fetchUserAntiConfig(callback: TapTapCallback<UserAntiConfig>): Job {
        return runAsync {
            // Logs "***" when a token exists and "null" otherwise, so the token itself never
            // reaches the log.
            logInfo("fetchUserAntiConfig: token=${UserModel.currentUser?.accessToken?.let { "***" }}")
            val queries = mapOf("platform" to "android")
            val headers = mutableMapOf<String, String>()
            val param = getNetApi().get("/anti-addiction/v1/get-config-by-token")
            for ((key, value) in queries) {
                param.addQuery(key, value)
            }
            for ((key, value) in headers) {
                param.addHeader(key, value)
            }
            if (TapComplianceInternal.isTestEnvironment()) {
                param.addQuery("test_mode", "1")
            }
            val requestParam = param.addHeader(
                "X-TAP-Anti-Addiction-Token",
                UserModel.currentUser?.accessToken.orEmpty()
            )
            val call = TapHttpCall(
                requestParam,
                TapHttpParser.SdkDefaultParser<UserAntiConfig> { jsonObject ->
                    // Decodes the response body, logging and yielding null on failure
                    try {
                        if (jsonObject == null) {
                            null
                        } else {
                            TapJson.json.decodeFromJsonElement<UserAntiConfig>(jsonObject)
                        }
                    } catch (e: Exception) {
                        TapLogger.loge("TapJson", throwable = e)
                        null
                    }
                },
                TapHttpRetry.SdkDefault(requestParam.backoffHandler)
            )
            call.enqueueResult()
                .onSuccess { data ->
                    TapComplianceSettings.cacheUserAntiConfig(data)
                    // The user model is updated before the main-thread callback is posted.
                    UserModel.updateUserAntiConfig(data)
                    dispatchMain {
                        callback.onSuccess(data)
                    }
                }
                .onFailure {
                    dispatchMain {
                        val cachedUserAntiConfig = TapComplianceSettings.getCachedUserAntiConfig()
                        // An expired token has priority over the cache: the internal notification
                        // is sent and the callback is never invoked.
                        if (it.isTokenExpired()) {
                            TapComplianceInternal.notifyMessageInternal(9001)
                            return@dispatchMain
                        }
                        // When the cached config is served, UserModel is not updated from it,
                        // unlike the success path.
                        if (it.isServerError() && cachedUserAntiConfig != null) {
                            callback.onSuccess(cachedUserAntiConfig)
                            return@dispatchMain
                        }

                        // The detail text embeds the throwable's string form, not only its
                        // message.
                        callback.onFail(TapTapException("fetch user anti config error, detail=$it"))
                    }
                }
        }
    }
}
