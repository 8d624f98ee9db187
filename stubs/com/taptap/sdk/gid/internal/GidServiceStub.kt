// Plain stand-in for the device-id service: a random id made once and kept in the default KV file.
package com.taptap.sdk.gid.internal

import com.taptap.sdk.gid.api.GidService
import com.taptap.sdk.kit.internal.utils.KVUtil
import java.util.UUID

class GidServiceStub : GidService {
    @Synchronized
    override fun getGid(): String {
        KVUtil.getString(KEY)?.takeIf { it.isNotEmpty() }?.let { return it }
        return UUID.randomUUID().toString().also { KVUtil.putString(KEY, it) }
    }

    private companion object {
        const val KEY = "gid"
    }
}
