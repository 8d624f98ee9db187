package com.taptap.sdk.compilance.api

/**
 * What other modules may ask of compliance through the service locator.
 */
interface ComplianceService {
    /** The authorization scope for the age information, or null before initialization. */
    fun getAgeRangeScope(): String?

    fun withUserAgeInfo(enabled: Boolean)
}
