/*
 * Decides whether the current user may keep playing, either by asking the server through
 * IdentityVerifyApi.checkPlay or by working it out on the device from the user's anti-addiction
 * config. checkUserState picks the path: a local time_range policy is checked at once, and
 * anything else goes through uploadPlayLogSync on a background task. Both paths store the
 * remaining time on the current user. Both report a Triple of (not adult, result, computed
 * locally).
 */
package com.taptap.sdk.compilance.model

import com.taptap.sdk.compilance.api.IdentityVerifyApi
import com.taptap.sdk.compilance.bean.CheckPlayResult
import com.taptap.sdk.compilance.bean.TipsDesc
import com.taptap.sdk.compilance.extensions.runAsync
import com.taptap.sdk.compilance.internal.TapComplianceSettings
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.http.TapTime
import java.util.Date

object PlayLogModel {
    var sessionId = ""


    /**
     * Builds the result without the network. Adults get 9999. A minor on a holiday gets the time
     * until the strict night cutoff, and a minor on any other day gets 0, which selects the reject
     * tips.
     */
    fun checkPlayableLocally(): Triple<Boolean, CheckPlayResult?, Boolean> {

        val local = UserModel.getCurrentUserAntiConfig()?.local
        val isAdult = UserModel.getCurrentUser()?.isAdult ?: false
        val remainTime = if (isAdult) {
            9999
        } else {
            if (TapComplianceSettings.isHoliday(Date().time)) {
                val timeStart = local?.timeRange?.timeStart ?: ""
                val timeEnd = local?.timeRange?.timeEnd ?: ""
                TapComplianceSettings.getTimeToNightStrict(timeStart, timeEnd, TapTime.currentTimeInMillis)
            } else {
                0
            }
        }
        UserModel.getCurrentUser()?.resetRemainTime(remainTime)
        val result = CheckPlayResult().apply {
            this.remainTime = remainTime
            val tipsDesc: TipsDesc? = if (remainTime > 0) {
                local?.timeRange?.text?.allow
            } else {
                local?.timeRange?.text?.reject
            }
            title = tipsDesc?.title ?: ""
            // The description comes from getRestTime, using the chosen tip text and remainTime.
            description = TapComplianceSettings.getRestTime(tipsDesc?.description ?: "", remainTime)
        }

        // The first value is true for anyone not adult, and a missing user counts as not adult.
        // The third value true marks a local result.
        return Triple(!(UserModel.getCurrentUser()?.isAdult ?: false), result, true)
    }

    fun checkUserState(callback: TapTapCallback<Pair<Boolean, CheckPlayResult?>>) {
        val antiAddiction = UserModel.getCurrentUserAntiConfig()?.antiAddiction
        // Both the local model and the time_range policy must match, or else the server is asked.
        if (antiAddiction?.policyModel == "local" &&
            antiAddiction.policyActive == "time_range"
        ) {
            checkPlayableLocally().apply {
                callback.onSuccess(Pair(this.first, second))
            }
        } else {
            // The third value is dropped from the pair handed to the caller.
            runAsync {
                uploadPlayLogSync(object : TapTapCallback<Triple<Boolean, CheckPlayResult?, Boolean>> {
                    override fun onFail(exception: TapTapException) {
                        callback.onFail(exception)
                    }

                    override fun onSuccess(data: Triple<Boolean, CheckPlayResult?, Boolean>) {
                        callback.onSuccess(Pair(data.first, data.second))
                    }
                })
            }
        }
    }

    /**
     * Outcomes reach the caller only through callback. The returned value is always defaultResult.
     */
    fun uploadPlayLogSync(callback: TapTapCallback<Triple<Boolean, CheckPlayResult?, Boolean>>? = null): Triple<Boolean, CheckPlayResult?, Boolean> {
        val defaultResult = Triple(false, CheckPlayResult(), false)

        runCatching {
            IdentityVerifyApi.checkPlay(object : TapTapCallback<CheckPlayResult> {

                // Under a time_range policy, a failed server check is answered with the local
                // check instead of an error.
                override fun onFail(exception: TapTapException) {
                    val active = UserModel.getCurrentUserAntiConfig()?.antiAddiction?.policyActive
                    if ("time_range" != active) {
                        callback?.onFail(exception)
                    } else {
                        callback?.onSuccess(checkPlayableLocally())
                    }
                }

                override fun onSuccess(result: CheckPlayResult) {
                    UserModel.getCurrentUser()?.resetRemainTime(result.remainTime)
                    val isAdult = UserModel.getCurrentUser()?.isAdult ?: false
                    // Server results carry false as the third value, and the first value is true
                    // only for non-adults.
                    callback?.onSuccess(if (isAdult) Triple(false, result, false) else Triple(true, result, false))
                }
            })


        }.onFailure {
            it.printStackTrace()
            val active = UserModel.getCurrentUserAntiConfig()?.antiAddiction?.policyActive
            // Only a time_range policy falls back to the local check; any other policy reports
            // the failure.
            if ("time_range" != active) {
                callback?.onFail(TapTapException("checkPlay failed, cause=${it.message}"))
            } else {
                callback?.onSuccess(checkPlayableLocally())
            }
        }
        return defaultResult
    }

}
