/*
 * Stores and reads the compliance state in KVUtil: the real-name config, the anti-addiction config
 * and the access tokens. The real-name config goes to the default store. Everything else goes to a
 * per-user store whose name getSPNameByUserId derives from the current userId. Configs are saved
 * as TapJson strings, and a missing or empty value reads back as absent. The time helpers format
 * timestamps, check holidays against UserModel.holidaySet, fill remaining-time text into alert
 * messages, and count the seconds left in a night-restriction window.
 */
package com.taptap.sdk.compilance.internal

import android.text.TextUtils
import android.text.format.DateFormat
import com.taptap.sdk.compilance.bean.RealNameConfig
import com.taptap.sdk.compilance.bean.UserAntiConfig
import com.taptap.sdk.compilance.extensions.runAsync
import com.taptap.sdk.compilance.model.UserModel
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.kit.internal.utils.KVUtil
import okio.ByteString.Companion.encode
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal object TapComplianceSettings {

    private const val SP_USER_ANTI_CONFIG_KEY = "userAntiConfigKey"
    private const val SP_KEY_REAL_NAME_CONFIG = "realNameTipKey"

    private const val SP_KEY_USER_ACCESS_TOKEN = "access_token"
    private const val SP_KEY_USER_ACCESS_TOKEN_V2 = "access_token_v2"

    const val TIME_RANGE_MODE = "time_range"
    const val STRATEGY_LOCAL = "local"
    private const val SP_KEY_AGE_LIMIT = "age_limit"
    private const val DAY_MS = 24 * 60 * 60 * 1000L

    fun cacheRealNameConfig(realNameConfig: RealNameConfig) = runAsync {
        val cacheJson = TapJson.toJson(realNameConfig)
        // If serialization yields null, nothing is written, so any earlier cached config stays in
        // place.
        cacheJson ?: return@runAsync
        KVUtil.putString(SP_KEY_REAL_NAME_CONFIG,cacheJson)
    }


    fun cacheUserAntiConfig(config: UserAntiConfig) = runAsync {
        val cacheJson = TapJson.toJson(config)
        // A null JSON result is stored as an empty string, which getCachedUserAntiConfig reads
        // back as no config.
        KVUtil.putString(
            SP_USER_ANTI_CONFIG_KEY,
            cacheJson ?: "",
            getSPNameByUserId()
        )
    }


    fun getCachedUserAntiConfig(): UserAntiConfig? {
        val cacheDataStr = KVUtil.getString(
            SP_USER_ANTI_CONFIG_KEY,
            "",
            getSPNameByUserId()
        )
        if (cacheDataStr.isNullOrEmpty()) {
            return null
        }
        return TapJson.fromJson<UserAntiConfig>(cacheDataStr)
    }


    var realNameConfig: RealNameConfig? = null

    fun getCachedRealNameConfig(): RealNameConfig? {
        // This read passes no store name, so the value comes from the default store and is shared
        // by all users, unlike the per-user keys.
        val cacheDataStr = KVUtil.getString(SP_KEY_REAL_NAME_CONFIG)
        if (cacheDataStr.isNullOrEmpty())
            return null
        return TapJson.fromJson<RealNameConfig>(cacheDataStr)
    }

    fun getFullTime(curTime: Long): String {
        // Any formatting failure yields an empty string instead of an exception.
        return kotlin.runCatching {
            val fullTimeFormat = "yyyy-MM-dd HH:mm:ss"
            DateFormat.format(fullTimeFormat, Date(curTime)).toString()
        }.getOrDefault("")
    }

    fun isHoliday(curTime: Long): Boolean {
        val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        // The date is formatted in the default locale and time zone, so holidaySet entries match
        // only if they use the same yyyy-MM-dd form.
        val curDate = formatter.format(curTime)
        return UserModel.holidaySet.contains(curDate)
    }

    fun getRestTime(description: String, restTime: Int): String {
        // The backslash escapes the dollar sign, so this is the literal marker text and not a
        // template.
        val remainingMark = "# \${remaining} #"
        var resultMsg: String = description
        // restTime is in seconds. For example, "剩余 # ${remaining} # 分钟" with 45 becomes "剩余 45 秒".
        // The unit is swapped only in the text from the marker onward.
        if (restTime < 60) {
            val index = resultMsg.indexOf(remainingMark)
            if (index >= 0) {
                resultMsg = resultMsg.substring(0, index) +
                        resultMsg.substring(index)
                    .replace(remainingMark, restTime.toString())
                    .replace("分钟", "秒")
            }
        } else {
            // At 60 seconds or more the value is rounded up to whole minutes, so 61 becomes 2 and
            // 120 stays 2.
            Math.ceil(restTime / 60.0)
                .toInt()
                .let {
                    resultMsg = resultMsg.replace(remainingMark, it.toString())
                }
        }
        return resultMsg
    }

    /**
     * @param remainTime second
     */
    fun generateAlertMessage(
        remainTime: Int,
        title: String? = null,
        description: String? = null
    ): Map<String, Any> {
        var titleCopy = title
        var descCopy = description
        // If either text is missing, both are taken from the local timeRange config. A remainTime
        // of zero or less selects the reject text. Otherwise the allow text is used with the
        // remaining time filled in.
        if (title.isNullOrEmpty() || description.isNullOrEmpty()) {
            val textConfig = UserModel.currentUserAntiConfig?.local
                ?.timeRange?.text

            if (remainTime <= 0) {
                titleCopy = textConfig?.reject?.title
                descCopy = textConfig?.reject?.description
            } else {
                titleCopy = textConfig?.allow?.title
                descCopy = textConfig?.allow?.description ?: ""
                descCopy = getRestTime(descCopy,remainTime)
            }
        }
        // Missing texts become empty strings, so the map never holds null.
        return hashMapOf(
            Pair("title", titleCopy ?: ""),
            Pair("description", descCopy ?: "")
        )
    }

    fun getTimeToNightStrict(
        nightStrictStartTime: String,
        nightStrictEndTime: String,
        curTime: Long
    ): Int {
        // Both times are HH:mm on the day of curTime. The result is the number of seconds until
        // the window ends if curTime is inside it, and 0 otherwise or if parsing fails.
        val result = runCatching {
            val nowDate = Date(curTime)
            val dateFormatter = SimpleDateFormat("yyyy-MM-dd")
            val timeFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm")
            val curDate = dateFormatter.format(nowDate)
            val startTime = "$curDate $nightStrictStartTime"
            val endTime = "$curDate $nightStrictEndTime"
            var startTimeMs = timeFormatter.parse(startTime)?.time ?: 0L
            var endTimeMs = timeFormatter.parse(endTime)?.time ?: 0L
            // A window that ends past midnight began the day before, or ends the day after.
            if (endTimeMs < startTimeMs) {
                // With 22:00–08:00 at 23:00, the end moves to tomorrow 08:00 and the result is
                // 32400. At 02:00, the start moves to yesterday 22:00 and the result is 21600.
                if (curTime < endTimeMs) startTimeMs -= DAY_MS else endTimeMs += DAY_MS
            }

            //检测夜间是否禁止
            if (curTime in startTimeMs..endTimeMs) {
                (endTimeMs - curTime) / 1000
            } else {
                0L
            }
        }
        return result.getOrDefault(0L).toInt()
    }

    fun getCachedAccessTokenV2(): String {
        return KVUtil.getString(
            SP_KEY_USER_ACCESS_TOKEN_V2,
            "",
            getSPNameByUserId()
        ).orEmpty()
    }

    fun cacheAccessTokenV2(accessToken: String) = runAsync {
        // An empty token is ignored, so it cannot overwrite a stored one.
        if (accessToken.isNotEmpty()) {
            KVUtil.putString(
                SP_KEY_USER_ACCESS_TOKEN_V2,
                accessToken,
                getSPNameByUserId()
            )
        }
    }

    fun getCachedLegacyAccessToken(): Pair<String?, Int?> {
        // If nothing is stored, this returns -1 for the age limit and an empty token.
        val ageLimit = KVUtil.getInt(
            SP_KEY_AGE_LIMIT,
            -1,
            getSPNameByUserId()
        )
        val accessToken = KVUtil.getString(
            SP_KEY_USER_ACCESS_TOKEN,
            "",
            getSPNameByUserId()
        )
        return Pair(accessToken, ageLimit)
    }

    /**
     * Clearing writes the same empty and -1 sentinels that the readers treat as absent, and only
     * in the current user's store. The real-name config is left untouched.
     */
    fun clearAllCachedToken() = run {
        KVUtil.putString(
            SP_KEY_USER_ACCESS_TOKEN,
            "",
            getSPNameByUserId()
        )
        KVUtil.putString(
            SP_KEY_USER_ACCESS_TOKEN_V2,
            "",
            getSPNameByUserId()
        )
        KVUtil.putString(
            SP_USER_ANTI_CONFIG_KEY,
            "",
            getSPNameByUserId()
        )
        KVUtil.putInt(
                SP_KEY_AGE_LIMIT,
                -1,
                getSPNameByUserId()
        )
        Unit
    }

    // for function downgrade
    fun clearLegacyCachedToken(userId: String) {
        // Only the legacy token and the age limit are reset, and in the named user's store rather
        // than the current one.
        KVUtil.putString(
            SP_KEY_USER_ACCESS_TOKEN,
            "",
            getSPNameByUserId(userId)
        )
        KVUtil.putInt(
            SP_KEY_AGE_LIMIT,
            -1,
            getSPNameByUserId(userId)
        )
    }
}

/**
 * 通过 md5 存储 userId
 */
internal fun getSPNameByUserId(userId: String = TapComplianceInternal.userId): String {
    val suffix: StringBuilder = StringBuilder()
    // An empty userId gives just the bare suffix, so every such caller shares one store. Otherwise
    // the store name is the MD5 of the UTF-8 userId plus an underscore and the suffix.
    if (!TextUtils.isEmpty(userId)) {
        suffix.append(userId.encode(Charsets.UTF_8).md5())
        suffix.append("_")
    }
    suffix.append("timing_file_suffix")
    return suffix.toString()
}
