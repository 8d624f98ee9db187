package com.taptap.sdk.compilance.model

import android.os.Looper
import com.taptap.sdk.compilance.TimingCallback
import com.taptap.sdk.compilance.bean.CheckPlayResult
import com.taptap.sdk.compilance.internal.TapComplianceInternal
import com.taptap.sdk.compilance.internal.TapComplianceLoggerKt.LOGGER_TAG
import com.taptap.sdk.compilance.internal.TapComplianceSettings
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException

/**
 * Times the bound user's play on the main looper: a heartbeat every [timingInterval] seconds and,
 * once a minor has less than that left, a countdown by the second that ends play with 1050.
 */
object TimingModel {
    /** Heartbeat interval in seconds, from the user's anti-addiction config. */
    @Volatile
    var timingInterval = 120

    /** True from [bind] until [unbind]. */
    @Volatile
    var isTiming = false
        private set

    @Volatile
    private var handler: TimingHandler? = null

    /** True while the countdown runs, so a later heartbeat does not start a second one. */
    @Volatile
    private var countingDown = false

    /** The last heartbeat answer; its texts are shown when it said the time is used up. */
    @Volatile
    private var lastResult: CheckPlayResult? = null

    private val timingCallback = object : TimingCallback {
        override fun countTime(callback: TapTapCallback<Boolean>) {
            if (!isTiming || UserModel.currentUser == null) return
            // Answered at once: TimingHandler copies the message it is handling, which is only
            // valid during this call. The next heartbeat follows in timingInterval seconds.
            callback.onSuccess(true)
            PlayLogModel.uploadPlayLogSync(
                object : TapTapCallback<Triple<Boolean, CheckPlayResult?, Boolean>> {
                    override fun onSuccess(result: Triple<Boolean, CheckPlayResult?, Boolean>) {
                        // uploadPlayLogSync has already stored the remaining time in the user.
                        lastResult = result.second
                        startCountDownIfNeeded()
                    }

                    override fun onFail(exception: TapTapException) {
                        handler?.sendEmptyMessage(6)
                    }
                })
        }

        override fun countDown(): Boolean {
            val user = UserModel.currentUser ?: return true
            val left = user.remainTime - 1
            user.resetRemainTime(maxOf(left, 0))
            if (left > 0) return false
            countingDown = false
            handler?.sendEmptyMessage(3)
            return true
        }

        override fun childTimeRunOut() {
            val result = lastResult?.takeIf { it.remainTime <= 0 }
            unbind()
            // Without the server's texts, generateAlertMessage takes the config's reject text.
            TapComplianceInternal.notifyMessageInternal(
                1050,
                TapComplianceSettings.generateAlertMessage(0, result?.title, result?.description)
            )
        }

        override fun unbind() {
            this@TimingModel.unbind()
        }

        override fun syncServerError() {
            // The server could not count this interval, so it is taken off the time known so far
            // (a running countdown has already counted it).
            TapLogger.logi(LOGGER_TAG, "heartbeat failed, counting locally")
            if (countingDown) return
            UserModel.currentUser?.let { it.resetRemainTime(it.remainTime - timingInterval) }
            startCountDownIfNeeded()
        }
    }

    private fun startCountDownIfNeeded() {
        val user = UserModel.currentUser ?: return
        if (user.isAdult || user.remainTime >= timingInterval || countingDown) return
        countingDown = true
        // The first second is taken off a second from now, so the count ends when the time does.
        handler?.sendEmptyMessageDelayed(1, 1000)
    }

    /** Starts timing for the current user, replacing any earlier timing. */
    @Synchronized
    fun bind() {
        unbind()
        TapLogger.logi(LOGGER_TAG, "timing bind: interval=$timingInterval")
        isTiming = true
        handler = TimingHandler(Looper.getMainLooper(), timingInterval, timingCallback).also {
            it.sendEmptyMessage(0)
        }
    }

    /** Stops timing: no heartbeat or countdown runs after this. */
    @Synchronized
    fun unbind() {
        handler?.removeCallbacksAndMessages(null)
        handler = null
        isTiming = false
        countingDown = false
        lastResult = null
    }
}
