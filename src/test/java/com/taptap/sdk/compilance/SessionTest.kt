/*
 * Robolectric tests of the compliance session once a user is bound: server failures and refusals,
 * token expiry, exit and account switch, callback registration, test mode, a minor's payment
 * limits, and the age range and remaining time. Each test flips the stub server's switches
 * (failAll, failPaths, minimumAge, policyActive, sendRealName) around a launch. It then checks the
 * result codes the game hears, the dialogs shown by tag and the requests the server logged.
 * bindAdult and bindMinor first bring a user to code 500; the minor is bound at a stubbed Friday
 * 20:30, so the remaining play time is known. A switch turned on for one step is turned off again
 * before the next launch, so only that step sees it.
 */
package com.taptap.sdk.compilance

import android.app.Activity
import android.view.WindowManager
import android.widget.TextView
import com.taptap.sdk.compilance.bean.CheckPaymentResult
import com.taptap.sdk.compilance.internal.TapComplianceInternal
import com.taptap.sdk.compilance.internal.TapComplianceSettings
import com.taptap.sdk.compilance.model.UserModel
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import example.ExampleGameActivity.Companion.CLIENT_ID
import kotlinx.serialization.json.JsonElement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import java.time.LocalDateTime
import java.time.ZoneId

class SessionTest : ComplianceTestBase() {
    /** Records what a library callback receives: results or exceptions. */
    class Rec<T> : TapTapCallback<T> {
        /**
         * Successes and exceptions go into one list in arrival order, so a test can count every
         * call and cast the last entry. onCancel keeps the interface's empty default, so a
         * cancellation is not recorded.
         */
        val got = mutableListOf<Any?>()
        override fun onSuccess(result: T) { got += result }
        override fun onFail(exception: TapTapException) { got += exception }
    }

    /**
     * The server already holds a verified adult birth date for this client and user, so launch
     * binds without the authorization dialog and reports 500.
     */
    private fun bindAdult(uid: String) {
        server.verifiedUsers[CLIENT_ID to uid] = "19900101"
        launch(uid)
        assertTrue(awaitCode(500))
    }

    /** A 10-year-old on a Friday at 20:30: the 1004 reminder, then 500 from its button. */
    private fun bindMinor(uid: String) {
        // The time is in the local zone. tokenAgeRangeAndRemainingTime relies on it: the 1800
        // seconds asserted there are the time from 20:30 to 21:00.
        server.nowMillis = LocalDateTime.of(2025, 1, 3, 20, 30).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        server.verifiedUsers[CLIENT_ID to uid] = "20150101"
        launch(uid)
        awaitDialog("HealthReminderDialog").click(R.id.tv_button)
        assertTrue(awaitCode(500))
    }

    @Test
    fun serverFaultsRefusalsAndExpiredTokens() {
        // With every request failing and nothing cached yet for p1, startup ends in 1200 instead
        // of binding.
        server.failAll = true
        launch("p1")
        assertTrue(awaitCode(1200))
        server.failAll = false
        bindAdult("p1")
        // Both configs must be cached before the server fails again, because the launch below
        // still reaches 500 while every request fails.
        assertTrue(pump {
            TapComplianceSettings.getCachedRealNameConfig() != null &&
                TapComplianceSettings.getCachedUserAntiConfig() != null
        })
        server.failAll = true
        launch("p1")
        assertTrue(awaitCode(500))
        server.failAll = false
        // A minimum age above the adult's turns the user away with 1100. Setting minimumAge back
        // to 0 lifts the limit for the rest of the test.
        server.minimumAge = 99
        launch("p1")
        assertTrue(awaitCode(1100))
        server.minimumAge = 0
        // Kept so the test can later check that a different token replaced it.
        val expired = TapComplianceSettings.getCachedAccessTokenV2()
        server.expireAllTokens()
        launch("p1")
        assertTrue(awaitCode(1000))
        // This launch yields 1000 alone, with no 500 after it, and the current user is cleared.
        assertEquals(listOf(1000), codes)
        assertNull(UserModel.currentUser)
        // The expired token is forgotten: the next startup asks the server again.
        server.requests.clear()
        launch("p1")
        assertTrue(awaitCode(500))
        assertTrue("GET /real-name/v1/anti-addiction-token" in server.requests)
        // The fetched token must be neither empty nor the rejected one.
        assertTrue(TapTapCompliance.getCurrentAccessToken() !in listOf("", expired))

        // Under a policy other than time_range a failed heartbeat reaches the game as 1200.
        server.policyActive = "server_only"
        server.failPaths += "/anti-addiction/v1/heartbeat"
        launch("p1")
        assertTrue(awaitCode(1200))
        // game.results keeps the extras too, so the last entry's map carries the network-error
        // description the player would read.
        assertEquals(mapOf("description" to "网络异常，请稍后重试"), game.results.last().second)
        // A config without the real-name state binds a minor of unknown age.
        server.failPaths.clear()
        server.sendRealName = false
        launch("p1")
        // The reminder's key_type argument tells which reminder is shown. A user of unknown age
        // makes getAgeRange report -1.
        assertEquals(1004, awaitDialog("HealthReminderDialog").arguments.getInt("key_type"))
        assertEquals(-1, TapTapCompliance.getAgeRange())
    }

    @Test
    fun exitForgetsTheUserAndSwitchAccountSends1001() {
        bindAdult("p2")
        // exit reports 1000, clears the current user and leaves the token as an empty string
        // rather than null.
        TapTapCompliance.exit()
        assertTrue(awaitCode(1000))
        assertNull(UserModel.currentUser)
        assertEquals("", TapTapCompliance.getCurrentAccessToken())
        // switchAccount reports 1001 even though no user is bound after exit.
        TapComplianceInternal.switchAccount()
        assertTrue(awaitCode(1001))
        // The three codes arrive in call order: bind, exit, switch.
        assertEquals(listOf(500, 1000, 1001), codes)
    }

    @Test
    fun callbacksHearEachCodeOnceUntilUnregistered() {
        server.failAll = true
        launch("p3")
        assertTrue(awaitCode(1200))
        val other = object : TapTapComplianceCallback {
            val heard = mutableListOf<Int>()
            override fun onComplianceResult(code: Int, extra: Map<String, Any>?) { heard += code }
        }
        // ExampleGameActivity.onCreate already registered game, so this is a duplicate
        // registration; the list below must still show each code only once.
        TapTapCompliance.registerComplianceCallback(game)
        TapTapCompliance.registerComplianceCallback(other)
        // other is removed before any code is sent, so it must hear nothing, not even the 1001.
        TapTapCompliance.unregisterComplianceCallback(other)
        TapComplianceInternal.switchAccount()
        assertTrue(awaitCode(1001))
        // Extra pumping gives a late or repeated delivery time to appear before the counts are
        // checked.
        pump(5)
        assertEquals(listOf(1200, 1001), codes)
        assertTrue(other.heard.isEmpty())
    }

    @Test
    fun testModeShowsTipAndMarksRequests() {
        bindAdult("p4")
        // Clears the request log, asks for a payment check with no callback and returns the one
        // logged payable request. single fails the test if none or more than one was sent.
        fun payableQuery(): String {
            server.requests.clear()
            TapTapCompliance.checkPaymentLimit(game, 100)
            pump { server.requests.any { "payable" in it } }
            return server.requests.single { "payable" in it }
        }
        TapTapCompliance.setTestEnvironment(game, true)
        // The tip attaches asynchronously, so attachState is polled until it reaches 1.
        assertTrue(pump { TapComplianceInternal.attachState == 1 })
        val tip = TapComplianceInternal.testModeTipsView!!.get() as TextView
        assertTrue(tip.isAttachedToWindow)
        assertTrue(payableQuery().endsWith("test_mode=1"))
        TapTapCompliance.setTestEnvironment(game, false)
        pump(5)
        // Turning test mode off sets attachState to -1, takes the tip out of its window and drops
        // test_mode from the query.
        assertEquals(-1, TapComplianceInternal.attachState)
        assertFalse(tip.isAttachedToWindow)
        assertFalse("test_mode" in payableQuery())

        // Turned on as a new activity is created: the tip waits for its window.
        val next = Robolectric.buildActivity(Activity::class.java).create()
        // Test mode is switched on while the new activity is only created, so no window token
        // exists yet.
        TapTapCompliance.setTestEnvironment(next.get(), true)
        next.start().resume()
        // Pumping before visible() gives the tip a chance to attach early; the token check below
        // shows it waited for the window instead.
        pump(5)
        next.visible()
        assertTrue(pump { TapComplianceInternal.attachState == 1 })
        // The tip's window token must be the new activity's decor view token, which exists only
        // once that activity is visible.
        val token = (TapComplianceInternal.testModeTipsView!!.get()!!.layoutParams as WindowManager.LayoutParams).token
        assertTrue(token != null && token == next.get().window.decorView.windowToken)
    }

    @Test
    fun paymentLimitsForAMinor() {
        bindMinor("kid-2")
        val checks = Rec<CheckPaymentResult>()
        // The entry count is taken before the call and the test waits for one more, so each call
        // returns its own result. A TapTapException arriving instead makes the cast fail the test.
        fun check(amount: Int): CheckPaymentResult {
            val n = checks.got.size
            TapTapCompliance.checkPaymentLimit(game, amount, checks)
            pump { checks.got.size > n }
            return checks.got.last() as CheckPaymentResult
        }
        // 5000 passes with no reminder while 5001 is refused with one, so for this minor the
        // single-payment boundary is 5000 inclusive.
        assertTrue(check(5000).status)
        assertNull(dialog("HealthReminderDialog"))
        val single = check(5001)
        assertFalse(single.status)
        val reminder = awaitDialog("HealthReminderDialog")
        // The reminder shows the same description that the callback result carries.
        assertEquals(single.description, reminder.view<TextView>(R.id.tv_description).text.toString())
        reminder.click(R.id.tv_button)
        val submitted = Rec<JsonElement?>()
        // The submission reaches the server, which adds 19000 to this user's month total.
        TapTapCompliance.submitPayment(19000, submitted)
        assertTrue(pump { submitted.got.isNotEmpty() })
        assertEquals(19000L, server.monthTotal(CLIENT_ID, "kid-2"))
        val month = check(2000)
        // 2000 is within the single-payment limit, so this refusal comes from the month total, and
        // its description differs from the single-payment one.
        assertFalse(month.status)
        assertTrue(month.description != single.description)
        TapTapCompliance.exit()
        pump(5)
        // With no user after exit, neither call sends a request or calls back. The counts stay at
        // the three earlier checks and the one earlier submission.
        server.requests.clear()
        TapTapCompliance.checkPaymentLimit(game, 100, checks)
        TapTapCompliance.submitPayment(100, submitted)
        pump(10)
        assertTrue(server.requests.isEmpty())
        assertEquals(3, checks.got.size)
        assertEquals(1, submitted.got.size)
    }

    @Test
    fun tokenAgeRangeAndRemainingTime() {
        bindMinor("kid-3")
        assertTrue(TapTapCompliance.getCurrentAccessToken()!!.startsWith("aat-"))
        // For the ten-year-old bound at 20:30, getAgeRange gives 8 and getRemainingTime gives
        // 1800.
        assertEquals(8, TapTapCompliance.getAgeRange())
        assertEquals(1800, TapTapCompliance.getRemainingTime())
        // withUserAgeInfo is process-wide state on TapComplianceInternal. The finally block sets
        // it back, so later tests see true even if the assertion fails.
        TapComplianceInternal.withUserAgeInfo = false
        try {
            assertEquals(-1, TapTapCompliance.getAgeRange())
        } finally {
            TapComplianceInternal.withUserAgeInfo = true
        }
    }
}
