/*
 * Message-only Throwable that extends Throwable directly, so catch blocks for Exception do not
 * catch it.
 */
package com.taptap.sdk.compilance.extensions;

import kotlin.jvm.internal.Intrinsics;

public class TapTapException extends Throwable {
    public TapTapException(String message) {
        super(message);
        Intrinsics.checkNotNullParameter(message, "message");
    }
}
