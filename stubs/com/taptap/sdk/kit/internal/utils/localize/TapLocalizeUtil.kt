// Stand-in for the maker's localization settings.
package com.taptap.sdk.kit.internal.utils.localize

object TapLocalizeUtil {
    @Volatile
    var preferredLanguage: String? = null
}
