package com.taptap.sdk.compilance.bean

/**
 * The bound user. [ageLimit] is the age range's lower bound, or 110 (adult) or 100 (minor) when
 * the server gave only adulthood. Not a data class, so the token stays out of logs.
 */
class UserInfo(val userId: String?, val ageLimit: Int?, val accessToken: String?) {
    /** Seconds the user may still play. */
    var remainTime: Int = 0
        private set

    val isAdult: Boolean
        get() = when (ageLimit) {
            110 -> true
            100 -> false
            else -> (ageLimit ?: -1) >= 18
        }

    fun resetRemainTime(time: Int) {
        remainTime = time
    }

    override fun toString() = "UserInfo(userId=$userId, ageLimit=$ageLimit, remainTime=$remainTime)"
}
