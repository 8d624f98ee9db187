/*
 * A test activity that stands in for a game. onCreate starts the host with compliance options,
 * registers itself for result codes and starts compliance for the user id passed in the intent.
 * Each code is kept in results with its extras, in arrival order, and the tests and ExampleRun
 * read it.
 */
package example

import android.app.Activity
import android.os.Bundle
import com.taptap.sdk.compilance.TapTapCompliance
import com.taptap.sdk.compilance.TapTapComplianceCallback
import com.taptap.sdk.compilance.option.TapTapComplianceOptions
import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions

/** The example game: starts the host with its options, listens for result codes, starts compliance. */
class ExampleGameActivity : Activity(), TapTapComplianceCallback {
    val results = mutableListOf<Pair<Int, Map<String, Any>?>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val compliance = TapTapComplianceOptions(showSwitchAccount = false, useAgeRange = true)
        TapTapSdk.init(
            this,
            TapTapSdkOptions(CLIENT_ID, 0, compliance.showSwitchAccount, compliance.useAgeRange)
        )
        TapTapCompliance.registerComplianceCallback(this)
        // Registration comes before startup, so no code from startup can arrive unheard. Without
        // the intent extra, the user is player-1.
        TapTapCompliance.startup(this, intent.getStringExtra(USER_ID) ?: "player-1")
    }

    override fun onComplianceResult(code: Int, extra: Map<String, Any>?) {
        results += code to extra
        println("result code $code extras $extra")
    }

    companion object {
        const val CLIENT_ID = "example-client"
        const val USER_ID = "userId"
    }
}
