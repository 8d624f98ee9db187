// Stand-in for the maker's module start hook, run by the host start with the game's options.
package com.taptap.sdk.initializer.api

import android.content.Context
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions

interface ModuleInitializer {
    fun initialize(context: Context, options: TapTapSdkOptions)
}
