/*
 * Applies the SDK options to the compliance module unless the region is 1. For any other region it
 * copies the switch-account flag, age-range flag, client id and region into the shared
 * TapComplianceInternal singleton, records an init event and logs the stored values. It then sets
 * a static flag, which the Companion lets other code read or reset.
 */
package com.taptap.sdk.compilance.di;

import android.content.Context;

import com.taptap.sdk.compilance.internal.ComplianceTracker;
import com.taptap.sdk.compilance.internal.TapComplianceInternal;
import com.taptap.sdk.compilance.internal.TapComplianceLoggerKt;
import com.taptap.sdk.initializer.api.ModuleInitializer;
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions;
import com.taptap.sdk.kit.internal.TapLogger;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ComplianceInitializer implements ModuleInitializer {
    /**
     * Process-wide flag shared by every instance and reached through Companion; initialize sets it
     * only after all its steps finish for a region other than 1.
     */
    private static boolean initialized;
    public static final Companion Companion = new Companion(null);

    @Override // com.taptap.sdk.initializer.api.ModuleInitializer
    public final void initialize(Context context, TapTapSdkOptions options) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(options, "options");
        // Region 1 returns before anything is stored or tracked, so initialized keeps whatever
        // value it had.
        if (options.getRegion() == 1) {
            return;
        }
        TapComplianceInternal.INSTANCE.setShowSwitchAccount(options.getShowSwitchAccount());
        TapComplianceInternal.INSTANCE.setWithUserAgeInfo(options.getUseAgeRange());
        TapComplianceInternal.INSTANCE.setClientId(options.getClientId());
        TapComplianceInternal.INSTANCE.setRegionType(options.getRegion());
        // Settings are stored before tracking and logging, and the log line reads them back from
        // TapComplianceInternal rather than from options.
        ComplianceTracker.INSTANCE.trackInit$tap_compliance_release();
        TapLogger.logi(TapComplianceLoggerKt.LOGGER_TAG, "TapCompliance init: showSwitchAccount=" + TapComplianceInternal.INSTANCE.getShowSwitchAccount() + ", withUserAgeInfo=" + TapComplianceInternal.INSTANCE.getWithUserAgeInfo() + ", clientId=" + TapComplianceInternal.INSTANCE.getClientId() + ", regionType=" + TapComplianceInternal.INSTANCE.getRegionType());
        // Set last, so an exception in any step above leaves the flag untouched.
        initialized = true;
    }

    public static final class Companion {
        private Companion() {
        }

        public final boolean getInitialized() {
            return ComplianceInitializer.initialized;
        }

        public final void setInitialized(boolean initialized) {
            ComplianceInitializer.initialized = initialized;
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
