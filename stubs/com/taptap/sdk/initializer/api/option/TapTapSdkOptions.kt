// Stand-in for the maker's start options that a game passes to the host start.
package com.taptap.sdk.initializer.api.option

/** [region] 0 is mainland, 1 is global. */
class TapTapSdkOptions(
    val clientId: String = "",
    val region: Int = 0,
    val showSwitchAccount: Boolean = false,
    val useAgeRange: Boolean = true,
)
