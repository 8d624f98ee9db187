// Stand-in for the maker's per-module event reporter.
package com.taptap.sdk.kit.internal.openlog

fun interface ITapOpenlog {
    fun reportBusinessLog(action: String, params: Map<String, String>)
}
