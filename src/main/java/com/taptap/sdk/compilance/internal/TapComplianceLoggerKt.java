/*
 * Thin wrappers that send compliance messages to TapLogger under the single LOGGER_TAG at debug,
 * info or error level.
 */
package com.taptap.sdk.compilance.internal;

import com.taptap.sdk.kit.internal.TapLogger;

import kotlin.jvm.internal.Intrinsics;

public final class TapComplianceLoggerKt {
    public static final String LOGGER_TAG = "TapComplianceLog";

    public static final void logDebug(String msg) {
        Intrinsics.checkNotNullParameter(msg, "msg");
        TapLogger.logd(LOGGER_TAG, msg);
    }

    /**
     * Only the throwable is null-checked; msg is passed through as given.
     */
    public static final void logError(String msg, Throwable t) {
        Intrinsics.checkNotNullParameter(t, "t");
        TapLogger.loge(LOGGER_TAG, msg, t);
    }

    public static final void logInfo(String msg) {
        Intrinsics.checkNotNullParameter(msg, "msg");
        TapLogger.logi(LOGGER_TAG, msg);
    }
}
