// Stand-in for the maker's kit service interface, as implemented by the library's KitServiceImpl.
package com.taptap.sdk.kit.internal.service

import com.taptap.sdk.kit.internal.openlog.ITapOpenlog

interface KitService {
    fun getGid(): String?

    /** A null or empty id means logout. */
    fun setOpenId(openId: String?)

    fun dataMemoryPut(key: String, value: String?)

    fun dataMemoryGet(key: String): String?

    fun setUserAgent(key: String, value: String)

    fun obtainOpenlog(project: String, version: String): ITapOpenlog?

    /** The signed-in account's MAC Authorization for [url], or null when none is signed in. */
    fun obtainAuthorization(url: String, method: String): String?

    fun setGameUserId(userId: String)

    fun setPreferredLanguage(language: String)
}
