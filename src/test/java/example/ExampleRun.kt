/*
 * Runs the example game once against a local ComplianceStubServer and prints the shown texts of
 * the first dialog that appears. System properties choose the user, an optional signed-in account
 * and an optional verified birth date held by the server.
 */
package example

import android.app.DialogFragment
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.taptap.sdk.login.AccessToken
import com.taptap.sdk.login.TapTapAccount
import com.taptap.sdk.login.internal.LoginServiceStub
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubserver.ComplianceStubServer
import java.time.Duration

/**
 * Starts the example game against the stub server and prints what the player would see.
 * Options (system properties): example.userId, example.account (birth date yyyyMMdd of a
 * signed-in account), example.verified (birth date the server already holds for the user).
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        val server = ComplianceStubServer().start()
        // Set before the activity is built, because TapHttp reads this property on every request
        // to send it to the stub server.
        System.setProperty("tap.http.baseUrl", server.baseUrl)
        val userId = System.getProperty("example.userId") ?: "player-1"
        System.getProperty("example.account")?.let {
            server.accounts["example-kid"] = ComplianceStubServer.Account("example-mac-key", it)
            // The key id and MAC key match the server's account entry, which holds the birth date
            // from example.account.
            LoginServiceStub.account = TapTapAccount(AccessToken("example-kid", "example-mac-key", emptySet()))
        }
        System.getProperty("example.verified")?.let {
            server.verifiedUsers[ExampleGameActivity.CLIENT_ID to userId] = it
        }
        val intent = Intent().putExtra(ExampleGameActivity.USER_ID, userId)
        val game = Robolectric.buildActivity(ExampleGameActivity::class.java, intent).setup().get()
        var dialog: DialogFragment? = null
        // Runs up to 100 rounds of 50 ms real time plus 50 ms of looper time, about five seconds,
        // and ends at the first dialog or result code.
        for (i in 0 until 100) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // The authorization dialog is looked up first, so it wins if both dialogs exist.
            dialog = game.fragmentManager.findFragmentByTag("TapAuthorizationDialog") as? DialogFragment
                ?: game.fragmentManager.findFragmentByTag("HealthReminderDialog") as? DialogFragment
            if (dialog != null || game.results.isNotEmpty()) break
        }
        dialog?.dialog?.window?.decorView?.let { printTexts(it) }
        server.stop()
    }

    /**
     * Walks the view tree depth-first and prints each shown, non-empty text.
     */
    private fun printTexts(view: View) {
        if (view is TextView && view.isShown && view.text.isNotEmpty()) println("dialog text: ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
