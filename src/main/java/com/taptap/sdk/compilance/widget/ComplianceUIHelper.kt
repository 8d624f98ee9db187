/*
 * Shows a loading dialog and custom toasts through runOnMain, and adds Context helpers for screen
 * size. showLoading replaces any open dialog, waits, then calls dismissLoading. Each call cancels
 * the previous call's job, so only the newest timer can close the dialog. Both methods share the
 * single loadingDialog reference.
 */
package com.taptap.sdk.compilance.widget

import android.app.Activity
import android.content.Context
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import com.taptap.sdk.compilance.R
import com.taptap.sdk.compilance.extensions.runOnMain
import com.taptap.sdk.compilance.widget.dialog.ComplianceLoadingDialog
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

/**
 * The default auto-dismiss delay is 15000 ms, or 15 seconds.
 */
private const val LOADING_DISMISS_DELAY = 15000L

object ComplianceUIHelper {
    /**
     * Holds the dialog now shown, or null after dismissal. It is only changed inside runOnMain
     * blocks.
     */
    private var loadingDialog: ComplianceLoadingDialog? = null

    /** The latest showLoading, whose timer alone may dismiss the dialog. */
    private var loadingJob: Job? = null

    fun dismissLoading() = runOnMain {
        try {
            // If dismissing throws, the error is only printed and the next line is skipped, so the
            // reference stays set.
            loadingDialog?.dismissAllowingStateLoss()
            loadingDialog = null
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    // Shows a fresh loading dialog and dismisses it automatically after [duration] ms.
    fun showLoading(activity: Activity, duration: Long = LOADING_DISMISS_DELAY) =
        runOnMain {
            // Closes any dialog left from an earlier call, so only one dialog is referenced at a
            // time.
            loadingDialog?.dismissAllowingStateLoss()
            loadingDialog = ComplianceLoadingDialog()
            try {
                loadingDialog?.show(activity.fragmentManager, "ComplianceLoadingDialog")
            } catch (e: Throwable) {
                e.printStackTrace()
            }
            // With the default, dismissLoading runs 15000 ms after show unless a newer showLoading
            // cancels this job first.
            delay(duration)
            dismissLoading()
        }.also {
            // The earlier call's timer would dismiss this newer dialog before its time.
            loadingJob?.cancel()
            loadingJob = it
        }


    /**
     * The toast uses a custom layout that is centered and short, with its text taken from a string
     * resource id.
     */
    fun showToast(context: Context, res: Int) = runOnMain {
        val toast = Toast(context)
        val toastView =
            LayoutInflater.from(context).inflate(R.layout.compliance_view_toast_message, null)
        val message = toastView.findViewById<TextView>(R.id.tv_toast_message)
        message?.text = context.resources.getString(res)
        toast.view = toastView
        toast.duration = Toast.LENGTH_SHORT
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.show()
    }

    fun showToast(context: Context, message: String) = runOnMain {
        val toast = Toast(context)
        val toastView =
            LayoutInflater.from(context).inflate(R.layout.compliance_view_toast_message, null)
        val messageView = toastView.findViewById<TextView>(R.id.tv_toast_message)
        messageView?.text = message
        toast.view = toastView
        toast.duration = Toast.LENGTH_SHORT
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.show()
    }
}

/**
 * Reads metrics from the default display, so the width is in pixels.
 */
fun Context.getScreenWidth(): Int {
    val wm: WindowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val dm = DisplayMetrics()
    wm.defaultDisplay.getMetrics(dm)
    return dm.widthPixels
}

fun Context.getScreenHeight(): Int {
    val wm: WindowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val dm = DisplayMetrics()
    wm.defaultDisplay.getMetrics(dm)
    return dm.heightPixels
}
