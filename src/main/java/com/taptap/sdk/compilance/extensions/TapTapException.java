package com.taptap.sdk.compilance.extensions;

import a.g.b.o;

/**
 * This extends Throwable directly, so catch (Exception e) blocks will not catch it.
 */
public class TapTapException extends Throwable {
    public TapTapException(String str) {
        super(str);
        o.c(str, "message");
    }
}
