// Stand-in for the maker's HTTP failures: a server's error answer or a request that got no usable answer.
package com.taptap.sdk.kit.internal.http

sealed class TapHttpException(message: String, cause: Throwable? = null) : Exception(message, cause) {
    /** The server answered with `success: false`; [error] is the envelope's `data`. */
    class ServerError(val statusCode: Int, val error: ErrorBody) :
        TapHttpException("HTTP $statusCode ${error.error}: ${error.msg}")

    /** No answer (network failure) or an answer that could not be read. */
    class RequestError(message: String, cause: Throwable? = null) : TapHttpException(message, cause)

    class ErrorBody(val code: Int, val error: String, val msg: String)
}
