package com.taptap.sdk.compilance.internal

import android.text.TextUtils
import okio.ByteString.Companion.encode

/**
 * 通过 md5 存储 userId
 */
internal fun getSPNameByUserId(userId: String = TapComplianceInternal.userId): String {
    val suffix: StringBuilder = StringBuilder()
    if (!TextUtils.isEmpty(userId)) {
        // An empty userId skips the hash and the underscore, so every such caller shares one file.
        suffix.append(userId.encode(Charsets.UTF_8).md5())
        suffix.append("_")
    }
    suffix.append("timing_file_suffix")
    return suffix.toString()
}
