// Stand-in for the maker's kit state: the application context, client id and staging flag set by the host start.
package com.taptap.sdk.kit.internal

import android.content.Context

object TapTapKit {
    /** The application context, set once by the host start. */
    lateinit var context: Context

    /** The client id of the options the host started with; sent with every request. */
    @Volatile
    var clientId: String = ""

    /** True when the host points the library at the staging servers. */
    @Volatile
    var rnd: Boolean = false

    fun isRND(): Boolean = rnd

    /** Same as [context], for callers that call it as a function. */
    @JvmName("requireContext")
    fun getContext(): Context = context
}
