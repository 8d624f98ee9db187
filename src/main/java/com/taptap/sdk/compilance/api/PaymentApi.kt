/*
 * Calls two anti-addiction payment endpoints: one checks whether an amount may be paid and the
 * other reports a payment. Both run in runAsync, get a request builder from getNetApi(), add
 * test_mode=1 in the test environment, and add the current user's access token header. Each then
 * wraps the request in a TapHttpCall with a JSON parser and the default retry policy. Results are
 * delivered to the callback on the main thread through dispatchMain.
 */
package com.taptap.sdk.compilance.api

import com.taptap.sdk.compilance.bean.CheckPaymentResult
import com.taptap.sdk.compilance.extensions.dispatchMain
import com.taptap.sdk.compilance.extensions.runAsync
import com.taptap.sdk.compilance.internal.TapComplianceInternal
import com.taptap.sdk.compilance.internal.TapComplianceLoggerKt.logInfo
import com.taptap.sdk.compilance.internal.TapComplianceApiKt.getNetApi
import com.taptap.sdk.compilance.model.UserModel
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.extensions.isTokenExpired
import com.taptap.sdk.kit.internal.http.call.TapHttpCall
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpParser
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpRetry
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.coroutines.Job
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import org.json.JSONObject

object PaymentApi {
    /**
     * 支付率校验
     */
    fun checkPayment(
        amount: Int,
        callback: TapTapCallback<CheckPaymentResult>
    ): Job = runAsync {
        // The amount is sent as a decimal string query value; for example, 600 becomes amount=600.
        val queries = mapOf("amount" to amount.toString())
        val headers = LinkedHashMap<String, String>()
        val param = getNetApi().get("/anti-addiction/v1/payable")
        for ((key, value) in queries) {
            param.addQuery(key, value)
        }
        for ((key, value) in headers) {
            param.addHeader(key, value)
        }
        // test_mode is appended after the caller's queries, and only when the test environment is
        // active.
        if (TapComplianceInternal.isTestEnvironment()) {
            param.addQuery("test_mode", "1")
        }
        // The builder returned here is the one used for the call and its backoff handler. The
        // header is always sent; with no current user its value is empty.
        val tokenParam = param.addHeader(
            "X-TAP-Anti-Addiction-Token",
            UserModel.currentUser?.accessToken ?: "")
        val call = TapHttpCall(
            tokenParam,
            TapHttpParser.SdkDefaultParser<CheckPaymentResult> { jsonObject: JsonObject? ->
                try {
                    if (jsonObject == null) {
                        null
                    } else {
                        TapJson.json.decodeFromJsonElement<CheckPaymentResult>(jsonObject)
                    }
                } catch (e: Exception) {
                    TapLogger.loge("TapJson", throwable = e)
                    null
                }
            },
            TapHttpRetry.SdkDefault(tokenParam.backoffHandler)
        )
        // Both branches switch to the main thread before using the callback, so callers may update
        // UI directly.
        call.enqueueResult()
            .onSuccess { result ->
                dispatchMain { callback.onSuccess(result) }
            }.onFailure { throwable ->
                dispatchMain {
                    // When the token has expired, compliance message 9001 is sent instead. In that
                    // case the callback gets neither onSuccess nor onFail.
                    if (throwable.isTokenExpired()) {
                        TapComplianceInternal.notifyMessageInternal(9001)
                    } else {
                        callback.onFail(TapTapException("checkPayment failed, cause ${throwable.message}"))
                    }
                }
            }
    }

    /**
     * 支付订单上报
     */
    fun submitPayment(
        amount: Int,
        callback: TapTapCallback<JsonElement>
    ): Job = runAsync {
        val requestBody = JSONObject()
        // The amount goes in the JSON body as a number, for example {"amount":600}, not as a
        // query.
        requestBody.put("amount", amount)
        val bodyString: String? = requestBody.toString()
        val queries = LinkedHashMap<String, String>()
        val param = getNetApi().postJson("anti-addiction/v1/payment-submit")
        for ((key, value) in queries) {
            param.addQuery(key, value)
        }
        // The body is a new object parsed from the serialized request. It falls back to an empty
        // object only if the string is null.
        val body = if (bodyString != null) JSONObject(bodyString) else JSONObject()
        if (TapComplianceInternal.isTestEnvironment()) {
            param.addQuery("test_mode", "1")
        }
        param.addBody(body)
        // The body is logged before the token header is added, so the log line holds the amount
        // but not the token.
        logInfo("TapComplianceApi post: body=$body")
        val tokenParam = param.addHeader(
            "X-TAP-Anti-Addiction-Token",
            UserModel.currentUser?.accessToken ?: "")
        val call = TapHttpCall(
            tokenParam,
            TapHttpParser.SdkDefaultParser<JsonElement> { jsonObject: JsonObject? ->
                try {
                    if (jsonObject == null) {
                        null
                    } else {
                        // Decoding to JsonElement passes the whole response object to the callback
                        // without mapping it to a typed result.
                        TapJson.json.decodeFromJsonElement<JsonElement>(jsonObject)
                    }
                } catch (e: Exception) {
                    TapLogger.loge("TapJson", throwable = e)
                    null
                }
            },
            TapHttpRetry.SdkDefault(tokenParam.backoffHandler)
        )
        call.enqueueResult()
            .onSuccess {
                dispatchMain { callback.onSuccess(it) }
            }.onFailure { throwable ->
                dispatchMain {
                    if (throwable.isTokenExpired()) {
                        TapComplianceInternal.notifyMessageInternal(9001)
                    } else {
                        callback.onFail(TapTapException("submitPayment failed, cause ${throwable.message}"))
                    }
                }
            }

    }
}
