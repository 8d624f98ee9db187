// Stand-in for the maker's common extensions: session ids and the HTTP failure checks.
package com.taptap.sdk.kit.internal.extensions

import com.taptap.sdk.kit.internal.http.TapHttpException
import java.util.UUID

fun generateSessionId(): String = UUID.randomUUID().toString()

/** True for a server answer with an HTTP status of 500 or more. */
fun Throwable.isServerError(): Boolean = this is TapHttpException.ServerError && statusCode >= 500

/** True when the server rejected the anti-addiction token as unknown or expired. */
fun Throwable.isTokenExpired(): Boolean =
    this is TapHttpException.ServerError && error.error == "token_expired"
