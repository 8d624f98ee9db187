/*
 * Holds process-wide static state for the current user, that user's UserAntiConfig, and a holiday
 * set taken from the config's local time range. The fields are public, mutable and unsynchronized.
 * updateUserAntiConfig keeps the holiday set in step with the config, but setCurrentUserAntiConfig
 * replaces the config without touching the holidays.
 */
package com.taptap.sdk.compilance.model;

import com.taptap.sdk.compilance.bean.IdentityVerifyState;
import com.taptap.sdk.compilance.bean.TimeRangeConfig;
import com.taptap.sdk.compilance.bean.UserAntiConfig;
import com.taptap.sdk.compilance.bean.UserInfo;
import com.taptap.sdk.compilance.internal.TapComplianceInternal;

import java.util.HashSet;
import java.util.List;

public final class UserModel {
    public static UserInfo currentUser;
    public static UserAntiConfig currentUserAntiConfig;
    /**
     * Final, so it is cleared and refilled in place rather than replaced.
     */
    public static final HashSet<String> holidaySet = new HashSet<>();
    public static final UserModel INSTANCE = new UserModel();

    public static UserInfo getCurrentUser() {
        return currentUser;
    }

    public static UserAntiConfig getCurrentUserAntiConfig() {
        return currentUserAntiConfig;
    }

    public static HashSet<String> getHolidaySet() {
        return holidaySet;
    }

    public static void setCurrentUserAntiConfig(UserAntiConfig userAntiConfig) {
        currentUserAntiConfig = userAntiConfig;
    }

    private UserModel() {
    }

    /**
     * Clears only the user; the config and holiday set are kept.
     */
    public static void unbindUser() {
        currentUser = null;
    }

    public static void updateCurrentUserInfo(UserInfo userInfo) {
        currentUser = userInfo;
    }

    public static void updateIdentifyState(IdentityVerifyState identityVerifyState) {
        // Builds the user from the internal user id, the boxed age limit and the state's access
        // token.
        updateCurrentUserInfo(new UserInfo(TapComplianceInternal.INSTANCE.getUserId(), Integer.valueOf(identityVerifyState.getAgeLimit()), identityVerifyState.getAccessToken()));
    }

    public static void updateUserAntiConfig(UserAntiConfig userAntiConfig) {
        // A config with null local data is ignored completely, and both the current config and the
        // holidays stay unchanged.
        if (userAntiConfig.getLocal() != null) {
            // Clearing first drops dates left from an earlier config. If the time range or its
            // holiday list is null, the set ends up empty.
            holidaySet.clear();
            TimeRangeConfig timeRange = userAntiConfig.getLocal().getTimeRange();
            if (timeRange != null) {
                List<String> holidays = timeRange.getHolidays();
                if (holidays != null) {
                    holidaySet.addAll(holidays);
                }
            }
            currentUserAntiConfig = userAntiConfig;
        }
    }
}
