/*
 * Robolectric tests of compliance startup. They cover how a user gets bound: through quick
 * authorization, manual entry, a locally stored or legacy token, or a verification the server
 * already holds. They also cover how a minor's play window, background timing and a jumped server
 * clock are handled. Each test sets up the stub server, calls launch or builds
 * ExampleGameActivity, and clicks through dialogs found by tag and view id. It then checks result
 * codes, toast text, dialog arguments and the request log. idCard builds ID numbers with a valid
 * check character, and changing their last character makes them invalid.
 */
package com.taptap.sdk.compilance

import android.app.DialogFragment
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.taptap.sdk.compilance.internal.getSPNameByUserId
import com.taptap.sdk.compilance.model.TimingModel
import com.taptap.sdk.compilance.model.UserModel
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.utils.KVUtil
import example.ExampleGameActivity
import example.ExampleGameActivity.Companion.CLIENT_ID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.time.LocalDateTime
import java.time.ZoneId

class StartupTest : ComplianceTestBase() {
    @Test
    fun quickAuthorizationBindsAnAdult() {
        // The signed-in account carries an adult birth date, so agreeing in the authorization
        // dialog binds with age limit 18 and a non-empty token.
        signIn("19900101")
        launch("player-1")
        awaitDialog("TapAuthorizationDialog").click(R.id.tv_agree_use_button)
        assertTrue(awaitCode(500))
        assertEquals(18, UserModel.currentUser?.ageLimit)
        assertTrue(TapTapCompliance.getCurrentAccessToken()!!.isNotEmpty())
    }

    @Test
    fun manualEntryRefusesBindsReviewsAndCloses() {
        var d = openManual("player-2")
        // Clicking submit with both fields empty only shows a toast.
        d.click(R.id.tv_function_button)
        assertEquals("姓名不能为空", toast())
        val id = idCard("19900101")
        // The last character is swapped ('1' becomes '2', anything else becomes '1'), so the check
        // character no longer matches. For 19900101, idCard ends in 1237 and this sends 1231. The
        // refusal toast appears and the dialog stays added.
        d.submit("张三", id.dropLast(1) + if (id.last() == '1') '2' else '1')
        assertTrue(pump { toast() == "认证未通过，请提交真实信息" })
        assertTrue(d.isAdded)
        d.submit("张三", id)
        assertTrue(awaitCode(500))
        assertEquals(18, UserModel.currentUser?.ageLimit)
        assertFalse(d.isAdded)
        // Neither the ID number nor the name may appear in any log line.
        assertTrue(ShadowLog.getLogs().none { id in it.msg || "张三" in it.msg })

        // The server holds submissions of this ID for review instead of verifying them.
        server.reviewIds += idCard("20000202")
        d = openManual("player-3")
        d.submit("李四", idCard("20000202"))
        val tips = d.view<View>(R.id.tv_user_authorization_verifying_tips)
        // While the submission is under review, the verifying tips show and the ID field is
        // hidden. Closing the dialog then reports 9002 and never 500.
        assertTrue(pump { tips.visibility == View.VISIBLE })
        assertEquals(View.GONE, d.view<View>(R.id.et_user_identification).visibility)
        d.click(R.id.iv_close)
        assertTrue(awaitCode(9002))
        assertFalse(500 in codes)

        // The server remembers the held submission: the next startup shows the under-review reminder.
        launch("player-3")
        val review = awaitDialog("HealthReminderDialog")
        // The under-review reminder, key_type 1002, takes the place of the authorization dialog,
        // and its button also reports 9002.
        assertEquals(1002, review.arguments.getInt("key_type"))
        assertNull(dialog("TapAuthorizationDialog"))
        assertEquals("实名认证审核中", review.view<TextView>(R.id.tv_title).text.toString())
        assertEquals("您的实名信息正在审核中，审核通过后即可进入游戏。", review.view<TextView>(R.id.tv_description).text.toString())
        assertEquals("我知道了", review.view<TextView>(R.id.tv_button).text.toString())
        review.click(R.id.tv_button)
        assertTrue(awaitCode(9002))
    }

    @Test
    fun cachedTokenBindsWithoutDialog() {
        // The first launch stores a token locally. Clearing verifiedUsers and the request log then
        // shows that the second launch binds from the stored token without asking the server for
        // one.
        server.verifiedUsers[CLIENT_ID to "player-4"] = "19900101"
        launch("player-4")
        assertTrue(awaitCode(500))
        server.verifiedUsers.clear()
        server.requests.clear()
        launch("player-4")
        assertTrue(awaitCode(500))
        assertNull(dialog("TapAuthorizationDialog"))
        assertTrue(server.requests.none { "/real-name/v1/anti-addiction-token" in it })
    }

    @Test
    fun legacyTokenIsUpgraded() {
        // The kit context is set by hand because the per-user values below are written before
        // launch runs TapTapSdk.init.
        TapTapKit.context = RuntimeEnvironment.getApplication()
        val file = getSPNameByUserId("player-5")
        // Writes an old-style token and age limit into the per-user file. The server knows that
        // token, so startup upgrades it with a POST and binds without the dialog.
        KVUtil.putString("access_token", "v1-token", file)
        KVUtil.putInt("age_limit", 18, file)
        server.legacyTokens["v1-token"] = "19900101"
        launch("player-5")
        assertTrue(awaitCode(500))
        assertTrue("POST /real-name/v1/anti-addiction-token-upgrade" in server.requests)
        assertNull(dialog("TapAuthorizationDialog"))
    }

    @Test
    fun serverHeldVerificationBinds() {
        server.verifiedUsers[CLIENT_ID to "player-6"] = "19900101"
        launch("player-6")
        assertTrue(awaitCode(500))
        // A new user has nothing stored, so startup fetches the verification the server holds with
        // a GET.
        assertTrue("GET /real-name/v1/anti-addiction-token" in server.requests)
        assertNull(dialog("TapAuthorizationDialog"))
    }

    @Test
    fun minorPlaysOnlyInsideTheWindow() {
        // Sets the stub clock to the given time on a Friday, gives the server a minor's verified
        // birth date for this user, then launches.
        fun start(user: String, h: Int, m: Int, s: Int) {
            server.nowMillis = LocalDateTime.of(2025, 1, 3, h, m, s) // a Friday
                .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
            server.verifiedUsers[CLIENT_ID to user] = "20100101"
            launch(user)
        }
        fun reminderType() = awaitDialog("HealthReminderDialog").arguments.getInt("key_type")
        // At 19:00 the minor is refused with 1030 and the 1003 reminder, and is never bound.
        start("minor-1", 19, 0, 0)
        assertTrue(awaitCode(1030))
        assertEquals(1003, reminderType())
        assertFalse(500 in codes)

        // Ten seconds before 21:00. The 1004 reminder rounds those ten seconds up to one minute,
        // and no code is sent until its button is clicked.
        start("minor-2", 20, 59, 50)
        assertEquals(1004, reminderType())
        assertEquals("你今日剩余游戏时长 1分钟，请合理安排游戏时间。",
            dialog("HealthReminderDialog")!!.view<TextView>(R.id.tv_description).text.toString())
        assertTrue(codes.isEmpty())
        // Heartbeats are counted before the click; binding must send exactly one more.
        val b = beats()
        dialog("HealthReminderDialog")!!.click(R.id.tv_button)
        assertTrue(awaitCode(500))
        assertTrue(pump { beats() == b + 1 })
        pump(10)
        val left = mutableListOf<Int>()
        // Each round reads the remaining seconds, moves the main looper one second ahead and gives
        // other threads 20 ms of real time. The loop stops at 1050 or after 20 rounds.
        for (i in 1..20) {
            left += TapTapCompliance.getRemainingTime()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            Thread.sleep(20)
            if (1050 in codes) break
        }
        assertEquals(listOf(500, 1050), codes)
        // The remaining seconds start at 10, never rise and pass through 1..9. The session then
        // ends in 1050, with the 1001 reminder shown and timing stopped.
        assertEquals(10, left.first())
        assertTrue(left.zipWithNext().all { (a, b) -> b <= a } && left.any { it in 1..9 })
        assertEquals(1001, reminderType())
        assertFalse(TimingModel.isTiming)
    }

    @Test
    fun timingPausesInBackground() {
        server.verifiedUsers[CLIENT_ID to "player-7"] = "19900101"
        val intent = Intent().putExtra(ExampleGameActivity.USER_ID, "player-7")
        // Built directly instead of through launch, so the test holds the controller and can pause
        // and resume it. game is replaced so later helpers use this activity.
        val c = Robolectric.buildActivity(ExampleGameActivity::class.java, intent).setup()
        game = c.get()
        assertTrue(awaitCode(500))
        pump(5)
        assertTrue(TimingModel.isTiming)
        // Pausing and stopping stops timing, and 300 seconds of looper time then add no heartbeat.
        // Resuming restarts timing and heartbeats.
        c.pause().stop()
        assertFalse(TimingModel.isTiming)
        val n = beats()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(300))
        pump(10)
        assertEquals(n, beats())
        c.start().resume()
        assertTrue(TimingModel.isTiming)
        assertTrue(pump { beats() > n })
    }

    @Test
    fun invalidTimeIsRetriedOnceOnly() {
        fun agreeAfterClockJump(user: String) {
            signIn("19900101")
            launch(user)
            val d = awaitDialog("TapAuthorizationDialog")
            // Moves the server clock one hour ahead between showing and accepting the dialog,
            // starting from real time when no clock was set.
            server.nowMillis = (server.nowMillis ?: System.currentTimeMillis()) + 3_600_000
            d.click(R.id.tv_agree_use_button)
        }
        fun taptap() = server.requests.count { "anti-addiction-token-taptap" in it }
        agreeAfterClockJump("player-8")
        assertTrue(awaitCode(500))
        // The clock jump makes the first taptap token request fail and the single retry succeed,
        // so two such requests are logged.
        assertEquals(2, taptap())

        // A retry that succeeded leaves one retry for the next sign-in.
        agreeAfterClockJump("player-9")
        assertTrue(awaitCode(500))
        assertEquals(4, taptap())
    }

    /**
     * Counts the logged heartbeat requests by their path ending.
     */
    private fun beats() = server.requests.count { it.endsWith("/anti-addiction/v1/heartbeat") }

    /**
     * Declining quick authorization opens the manual real-name dialog.
     */
    private fun openManual(user: String): DialogFragment {
        launch(user)
        awaitDialog("TapAuthorizationDialog").click(R.id.tv_disagree_use_button)
        return awaitDialog("RealNameVerifyDialog")
    }

    private fun DialogFragment.submit(name: String, id: String) {
        view<EditText>(R.id.et_user_real_name).setText(name)
        view<EditText>(R.id.et_user_identification).setText(id)
        click(R.id.tv_function_button)
    }

    /**
     * The text of the latest toast's message view, or null if no toast was shown or it has no such
     * view.
     */
    private fun toast() = ShadowToast.getLatestToast()?.view
        ?.findViewById<TextView>(R.id.tv_toast_message)?.text?.toString()

    /** An 18-digit ID for [birth] with its ISO 7064 MOD 11-2 check character. */
    private fun idCard(birth: String): String {
        // 17 digits: a fixed six-digit prefix, the eight-digit birth date and a fixed 123.
        val body = "110101${birth}123"
        val w = intArrayOf(7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2)
        // The weighted digit sum mod 11 picks the check character. For 19900101 the sum is 126,
        // and 126 % 11 = 5; index 5 is '7', giving 110101199001011237.
        return body + "10X98765432"[body.indices.sumOf { (body[it] - '0') * w[it] } % 11]
    }
}
