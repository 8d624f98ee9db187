// Stand-in for the maker's game-engine bridge callback, which gets each result as a JSON string.
package com.taptap.sdk.kit.internal.enginebridge

fun interface EngineBridgeCallback {
    fun onResult(result: String)
}
