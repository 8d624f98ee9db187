// Stand-in for the maker's event-log service interface.
package com.taptap.sdk.openlog.api

import com.taptap.sdk.kit.internal.openlog.ITapOpenlog

interface OpenLogService {
    fun login(openId: String)

    fun logout()

    fun obtainOpenlog(project: String, version: String): ITapOpenlog?

    /** Extra parameters reported with the app-duration events. */
    fun setExtraAppDurationParams(params: Map<String, String>)
}
