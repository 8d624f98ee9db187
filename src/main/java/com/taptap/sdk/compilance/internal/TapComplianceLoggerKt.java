package com.taptap.sdk.compilance.internal;

import a.g.b.o;

import com.taptap.sdk.kit.internal.TapLogger;

/**
 * Every message goes under the single LOGGER_TAG, so one tag filter shows all compliance logs.
 */
public final class TapComplianceLoggerKt {
    public static final String LOGGER_TAG = "TapComplianceLog";

    public static final void logDebug(String str) {
        o.c(str, "msg");
        TapLogger.logd(LOGGER_TAG, str);
    }

    public static final void logError(String str, Throwable th) {
        o.c(th, "t");
        TapLogger.loge(LOGGER_TAG, str, th);
    }

    public static final void logInfo(String str) {
        o.c(str, "msg");
        TapLogger.logi(LOGGER_TAG, str);
    }
}
