// Plain stand-in for the event-log service: every event is written to android.util.Log instead of being uploaded.
package com.taptap.sdk.openlog.internal

import android.util.Log
import com.taptap.sdk.kit.internal.openlog.ITapOpenlog
import com.taptap.sdk.openlog.api.OpenLogService

/**
 * Holds the openId from login until logout and adds it to the log line of each reported event.
 */
class OpenLogServiceStub : OpenLogService {
    @Volatile
    private var openId: String? = null

    override fun login(openId: String) {
        this.openId = openId
        Log.i(TAG, "login: openId=$openId")
    }

    override fun logout() {
        Log.i(TAG, "logout: openId=$openId")
        openId = null
    }

    override fun obtainOpenlog(project: String, version: String): ITapOpenlog = ITapOpenlog { action, params ->
        Log.i(TAG, "[$project $version] action=$action, params=$params, openId=$openId")
    }

    override fun setExtraAppDurationParams(params: Map<String, String>) {
        Log.i(TAG, "app duration params: $params")
    }

    private companion object {
        const val TAG = "TapOpenlog"
    }
}
