/*
 * Extension helpers for coroutine dispatch, dialog and window styling, and random strings.
 * runAsync, runOnMain and runOnMainWithDelay launch into the shared scope from getComplianceScope,
 * so their jobs end with that scope. dispatchMain instead moves the caller's own coroutine to the
 * main thread.
 */
package com.taptap.sdk.compilance.extensions

import android.app.Dialog
import android.view.View
import android.view.Window
import com.taptap.sdk.compilance.internal.TapComplianceApiKt.getComplianceScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.random.Random

internal suspend fun dispatchMain(block: suspend () -> Unit) =
    withContext(Dispatchers.Main) {
        block()
    }

/**
 * Hides the title divider by making it transparent. Any failure, such as a lookup that finds no
 * view and trips the !! assertion, is printed and swallowed.
 */
internal fun Dialog.fixHoloThemeIssue() {
    runCatching {
        val dividerID =
            context.resources.getIdentifier("android:id/titleDivider", null, null)
        val view: View = findViewById<View>(dividerID)!!
        view.setBackgroundColor(android.graphics.Color.TRANSPARENT)
    }.onFailure {
        it.printStackTrace()
    }
}

/**
 * Picks len characters at random from 36 lowercase letters and digits. A len of zero or less gives
 * an empty string.
 */
internal fun getRandomString(len: Int): String {
    val str = "abcdefghijklmnopqrstuvwxyz0123456789"
    val sb = StringBuffer()
    for (i in 0 until len) {
        val number = Random.nextInt(str.length)
        sb.append(str[number])
    }
    return sb.toString()
}

internal fun Window.hideNavBar() {
    decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    // Each visibility change re-applies the sticky immersive full-screen flags, so bars the user
    // reveals are hidden again.
    decorView.setOnSystemUiVisibilityChangeListener {
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    }
}

internal fun runAsync(block: suspend () -> Unit): Job {
    return getComplianceScope().launch(Dispatchers.IO) { block() }
}

internal fun runOnMain(block: suspend () -> Unit): Job {
    return runOnMainWithDelay(0L, block)
}

internal fun runOnMainWithDelay(delayMillis: Long = 0L, block: suspend () -> Unit): Job {
    return getComplianceScope().launch(Dispatchers.Main) {
        delay(delayMillis)
        block()
    }
}
