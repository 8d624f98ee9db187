// Stand-in for the maker's retry policy: requests that could not connect are tried again after a backoff.
package com.taptap.sdk.kit.internal.http.hanlder

import java.net.ConnectException

interface TapHttpRetry {
    /** Milliseconds to wait before try [attempt] + 1 after [error], or null to give up. */
    fun retryDelay(attempt: Int, error: Throwable): Long?

    /** Retries only connection failures, so a request the server may have handled is never sent twice. */
    class SdkDefault(private val backoffHandler: TapHttpBackoffHandler) : TapHttpRetry {
        override fun retryDelay(attempt: Int, error: Throwable): Long? =
            if (error is ConnectException && attempt < backoffHandler.maxRetries) backoffHandler.delayMillis(attempt) else null
    }
}

/** Exponential backoff: 200 ms, then 400 ms. */
class TapHttpBackoffHandler(val maxRetries: Int = 2, private val initialDelayMillis: Long = 200L) {
    fun delayMillis(attempt: Int): Long = initialDelayMillis shl attempt
}
