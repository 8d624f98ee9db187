// Stand-in for the maker's view extensions (dp to px, show, hide).
package com.taptap.sdk.kit.internal.extensions

import android.view.View
import com.taptap.sdk.kit.internal.TapTapKit

/** Converts dp to whole pixels with the application's screen density. */
fun Float.toPx(): Int = (this * TapTapKit.context.resources.displayMetrics.density + 0.5f).toInt()

fun View?.visible() {
    this?.visibility = View.VISIBLE
}

fun View?.gone() {
    this?.visibility = View.GONE
}
