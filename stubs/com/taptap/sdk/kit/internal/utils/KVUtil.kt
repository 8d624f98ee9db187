// Stand-in for the maker's key-value store: strings and ints in Android SharedPreferences files.
package com.taptap.sdk.kit.internal.utils

import android.content.Context
import android.content.SharedPreferences
import com.taptap.sdk.kit.internal.TapTapKit

/** Each call names its SharedPreferences file; without a name the default file is used. */
object KVUtil {
    private const val DEFAULT_FILE = "tap_kit_kv"

    private fun prefs(name: String?): SharedPreferences =
        TapTapKit.context.getSharedPreferences(name ?: DEFAULT_FILE, Context.MODE_PRIVATE)

    fun putString(key: String, value: String, name: String? = null) {
        prefs(name).edit().putString(key, value).apply()
    }

    fun getString(key: String, defValue: String = "", name: String? = null): String? =
        prefs(name).getString(key, defValue)

    fun putInt(key: String, value: Int, name: String? = null) {
        prefs(name).edit().putInt(key, value).apply()
    }

    fun getInt(key: String, defValue: Int = 0, name: String? = null): Int = prefs(name).getInt(key, defValue)
}
