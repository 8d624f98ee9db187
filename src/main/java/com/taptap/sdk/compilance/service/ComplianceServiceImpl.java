/*
 * Reports which age-range scope string applies and lets callers turn user age info on or off,
 * using one flag stored in the internal compliance singleton.
 */
package com.taptap.sdk.compilance.service;

import com.taptap.sdk.compilance.api.ComplianceService;
import com.taptap.sdk.compilance.di.ComplianceInitializer;
import com.taptap.sdk.compilance.internal.TapComplianceInternal;

public final class ComplianceServiceImpl implements ComplianceService {
    @Override
    public final String getAgeRangeScope() {
        // Returns null until the compliance initializer has run, so no scope is offered before
        // setup.
        if (!ComplianceInitializer.Companion.getInitialized()) {
            return null;
        }
        return TapComplianceInternal.INSTANCE.getWithUserAgeInfo() ? "compliance" : "compliance_basic";
    }

    @Override
    public final void withUserAgeInfo(boolean enabled) {
        TapComplianceInternal.INSTANCE.setWithUserAgeInfo(enabled);
    }
}
