// Stand-in for the maker's device-id service interface.
package com.taptap.sdk.gid.api

interface GidService {
    fun getGid(): String?
}
