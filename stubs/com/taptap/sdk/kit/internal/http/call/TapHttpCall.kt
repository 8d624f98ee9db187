// Stand-in for the maker's HTTP call: sends the request, reads the envelope and parses its data.
package com.taptap.sdk.kit.internal.http.call

import com.taptap.sdk.kit.internal.http.TapHttpException
import com.taptap.sdk.kit.internal.http.TapHttpRequestParams
import com.taptap.sdk.kit.internal.http.TapTime
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpParser
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpRetry
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

class TapHttpCall<T>(
    private val params: TapHttpRequestParams,
    private val parser: TapHttpParser<T>,
    private val retry: TapHttpRetry,
) {
    /** Runs the call on Dispatchers.IO; every failure is a [TapHttpException]. */
    suspend fun enqueueResult(): Result<T> = withContext(Dispatchers.IO) { send(0) }

    private suspend fun send(attempt: Int): Result<T> {
        val (status, body) = try {
            params.http.execute(params)
        } catch (e: Exception) {
            val wait = retry.retryDelay(attempt, e)
                ?: return Result.failure(TapHttpException.RequestError("request failed: $e", e))
            delay(wait)
            return send(attempt + 1)
        }
        return read(status, body)
    }

    private fun read(status: Int, body: String): Result<T> {
        val envelope = try {
            TapJson.json.parseToJsonElement(body).jsonObject
        } catch (e: Exception) {
            null
        }
        (envelope?.get("now") as? JsonPrimitive)?.longOrNull?.let { TapTime.updateServerTime(it) }
        val data = envelope?.get("data") as? JsonObject
        val success = (envelope?.get("success") as? JsonPrimitive)?.contentOrNull == "true"
        if (status !in 200..299 || !success) {
            fun field(name: String) = data?.get(name) as? JsonPrimitive
            val error = TapHttpException.ErrorBody(
                field("code")?.intOrNull ?: status,
                field("error")?.contentOrNull ?: "",
                field("msg")?.contentOrNull ?: "",
            )
            return Result.failure(TapHttpException.ServerError(status, error))
        }
        val result = parser.parse(data)
            ?: return Result.failure(TapHttpException.RequestError("HTTP $status: data could not be parsed"))
        return Result.success(result)
    }
}
