package com.taptap.sdk.compilance

import com.taptap.sdk.kit.internal.callback.TapTapCallback

/**
 * What [com.taptap.sdk.compilance.model.TimingHandler] runs for each message.
 */
interface TimingCallback {
    /** what 0: sends a heartbeat; answering [callback] schedules the next one. */
    fun countTime(callback: TapTapCallback<Boolean>)

    /** what 1: lowers the remaining time by one second; true when it is spent. */
    fun countDown(): Boolean

    /** what 3: a minor's time is used up. */
    fun childTimeRunOut()

    /** what 5: stops timing. */
    fun unbind()

    /** what 6: a heartbeat failed. */
    fun syncServerError()
}
