package com.taptap.sdk.compilance.internal;

import com.taptap.sdk.kit.internal.TapLogger;

import kotlin.jvm.internal.Intrinsics;

/**
 * Every message goes under the single LOGGER_TAG, so one tag filter shows all compliance logs.
 */
public final class TapComplianceLoggerKt {
    public static final String LOGGER_TAG = "TapComplianceLog";

    public static final void logDebug(String str) {
        Intrinsics.checkNotNullParameter(str, "msg");
        TapLogger.logd(LOGGER_TAG, str);
    }

    public static final void logError(String str, Throwable th) {
        Intrinsics.checkNotNullParameter(th, "t");
        TapLogger.loge(LOGGER_TAG, str, th);
    }

    public static final void logInfo(String str) {
        Intrinsics.checkNotNullParameter(str, "msg");
        TapLogger.logi(LOGGER_TAG, str);
    }
}
