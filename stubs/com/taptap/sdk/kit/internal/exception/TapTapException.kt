// Stand-in for the maker's kit exception passed to TapTapCallback.onFail.
package com.taptap.sdk.kit.internal.exception

class TapTapException(message: String) : Exception(message)
