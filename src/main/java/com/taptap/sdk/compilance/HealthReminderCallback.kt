package com.taptap.sdk.compilance

/**
 * Button of the health reminder dialog: [enterGame] for the time-left reminder, [checkPending] for
 * the under-review one. Each caller overrides only the one it needs.
 */
interface HealthReminderCallback {
    fun checkPending() {}

    fun enterGame() {}
}
