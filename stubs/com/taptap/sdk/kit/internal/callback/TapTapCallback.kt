// Stand-in for the maker's result callback (success, failure, cancel).
package com.taptap.sdk.kit.internal.callback

import com.taptap.sdk.kit.internal.exception.TapTapException

/** Compiled with -jvm-default=enable, so DefaultImpls.onCancel stays callable from Java. */
interface TapTapCallback<T> {
    fun onSuccess(result: T)

    fun onFail(exception: TapTapException)

    fun onCancel() {}
}
