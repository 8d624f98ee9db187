/*
 * Gives each Robolectric test a local stub server, whose base URL is set as a system property, and
 * clears the shared compliance state afterwards. A test launches the example game, then drives the
 * paused main looper with pump while background HTTP threads answer. It reads the outcome from the
 * result codes the game received or from the dialogs it shows.
 */
package com.taptap.sdk.compilance

import android.app.DialogFragment
import android.content.Intent
import android.os.Looper
import android.view.View
import com.taptap.sdk.compilance.internal.TapComplianceInternal
import com.taptap.sdk.login.AccessToken
import com.taptap.sdk.login.TapTapAccount
import com.taptap.sdk.login.internal.LoginServiceStub
import example.ExampleGameActivity
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.ComplianceStubServer
import java.time.Duration

/** Each test: the stub server on 127.0.0.1, the example game started through the host stand-in. */
@RunWith(RobolectricTestRunner::class)
abstract class ComplianceTestBase {
    lateinit var server: ComplianceStubServer
    lateinit var game: ExampleGameActivity
    /**
     * Only the result codes, in the order the game received them.
     */
    val codes get() = game.results.map { it.first }

    @Before
    fun startServer() {
        server = ComplianceStubServer().start()
        System.setProperty("tap.http.baseUrl", server.baseUrl)
    }

    @After
    fun stopAll() {
        // TapComplianceInternal and the login stub are singletons that outlive the test, so they
        // are reset here. pump(10) then runs about 200 ms of pending main-looper work before the
        // server closes.
        TapComplianceInternal.complianceCallbacks.clear()
        TapComplianceInternal.unbindUser()
        TapComplianceInternal.setTestEnvironment(false)
        LoginServiceStub.account = null
        pump(10)
        server.stop()
    }

    /** Starts the example game for [userId]; the host start runs in its onCreate. */
    fun launch(userId: String): ExampleGameActivity {
        val intent = Intent().putExtra(ExampleGameActivity.USER_ID, userId)
        game = Robolectric.buildActivity(ExampleGameActivity::class.java, intent).setup().get()
        return game
    }

    /** A signed-in account whose owner was born on [birth] (yyyyMMdd). */
    fun signIn(birth: String) {
        server.accounts["kid-1"] = ComplianceStubServer.Account("mac-key-1", birth)
        LoginServiceStub.account = TapTapAccount(AccessToken("kid-1", "mac-key-1", emptySet()))
    }

    /** Runs the main looper [times] steps of 20 ms, letting the HTTP threads answer, until [done]. */
    fun pump(times: Int = 250, done: () -> Boolean = { false }): Boolean {
        // Each step sleeps in real time so HTTP threads can answer, then advances the main looper
        // by the same 20 ms. With the default 250 steps it gives up after 250 × 20 = 5000 ms and
        // returns false.
        repeat(times) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return true
        }
        return false
    }

    fun dialog(tag: String): DialogFragment? =
        game.fragmentManager.findFragmentByTag(tag) as? DialogFragment

    fun awaitDialog(tag: String): DialogFragment =
        dialog(tag)?.takeIf { it.isAdded } ?: run { pump { dialog(tag)?.isAdded == true }; dialog(tag)!! }

    fun awaitCode(code: Int) = pump { code in codes }

    /**
     * Looks up the view in the dialog's own window, failing through !! when the dialog or the view
     * is absent.
     */
    fun <T : View> DialogFragment.view(id: Int): T = dialog!!.findViewById<T>(id)!!

    fun DialogFragment.click(id: Int) {
        view<View>(id).performClick()
        // The click's effects usually run on the looper, so about 200 ms are pumped before the
        // test reads them.
        pump(10)
    }
}
