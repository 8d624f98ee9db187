/*
 * Sends compliance-service HTTP requests and decodes the JSON replies into typed results. get and
 * post each build a request from getNetApi(), add the caller's queries, a test_mode flag in test
 * environments and the current user's token header. Each then runs the request through
 * TapHttpCall, with a parser that decodes the response into T and a retry policy tied to the
 * request's backoff handler. Both return Result<T>, and a reply that can't be decoded becomes null
 * rather than an exception.
 */
package com.taptap.sdk.compilance.internal

import com.taptap.sdk.compilance.internal.TapComplianceApiKt.getNetApi
import com.taptap.sdk.compilance.internal.TapComplianceLoggerKt.logInfo
import com.taptap.sdk.compilance.model.UserModel
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.http.call.TapHttpCall
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpParser
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpRetry
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import org.json.JSONObject

internal object TapComplianceApi {
    /**
     * Inline with reified T so that decodeFromJsonElement<T> can resolve T's serializer at each
     * call site.
     */
    suspend inline fun <reified T> get(
        url: String,
        queries: Map<String, String> = mapOf(),
        headers: Map<String, String> = mapOf()
    ): Result<T> {
        val param = getNetApi()
            .get(url)
            .apply {
                queries.forEach { (k, v) ->
                    addQuery(k, v)
                }

                headers.forEach { (k, v) ->
                    addHeader(k, v)
                }

                // test_mode=1 is added after the caller's queries whenever the compliance layer
                // reports a test environment.
                if (TapComplianceInternal.isTestEnvironment()) {
                    addQuery("test_mode", "1")
                }

                //设置token信息
                addHeader("X-TAP-Anti-Addiction-Token", UserModel.currentUser?.accessToken ?: "")
            }
        // The token header set above holds an empty string when no user is signed in, so the
        // request is still sent, without a usable token.
        return TapHttpCall(
            param,
            TapHttpParser.SdkDefaultParser<T> { jsonObject: JsonObject? ->
                // Decode the response JSON into T; failures are logged and yield null
                try {
                    if (jsonObject == null) {
                        null
                    } else {
                        TapJson.json.decodeFromJsonElement<T>(jsonObject)
                    }
                } catch (e: Exception) {
                    TapLogger.loge("TapJson", throwable = e)
                    null
                }
            },
            TapHttpRetry.SdkDefault(param.backoffHandler)
        ).enqueueResult()
    }

    suspend inline fun <reified T> post(
        url: String,
        queries: Map<String, String> = mapOf(),
        body: String? = null
    ): Result<T> {
        val param = getNetApi()
            .postJson(url)
            .apply {
                queries.forEach { (k, v) ->
                    addQuery(k, v)
                }

                // A null body is sent as the empty object {}, while a non-JSON string makes
                // JSONObject throw here before any request is sent.
                val jsonObject = if (body == null) JSONObject() else JSONObject(body)
                if (TapComplianceInternal.isTestEnvironment()) {
                    addQuery("test_mode", "1")
                }
                addBody(jsonObject)
                // Logs the whole outgoing body, including every field the caller passed.
                logInfo("TapComplianceApi post: body=$jsonObject")

                //设置token信息
                addHeader("X-TAP-Anti-Addiction-Token", UserModel.currentUser?.accessToken ?: "")
            }
        return TapHttpCall(
            param,
            TapHttpParser.SdkDefaultParser<T> { jsonObject: JsonObject? ->
                // Decode the response JSON into T; failures are logged and yield null
                try {
                    if (jsonObject == null) {
                        null
                    } else {
                        TapJson.json.decodeFromJsonElement<T>(jsonObject)
                    }
                } catch (e: Exception) {
                    TapLogger.loge("TapJson", throwable = e)
                    null
                }
            },
            TapHttpRetry.SdkDefault(param.backoffHandler)
        ).enqueueResult()
    }

}
