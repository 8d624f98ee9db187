/*
 * A dialog fragment shows a title, HTML text and agree/disagree buttons taken from
 * TapComplianceSettings.realNameConfig, then relays the user's choice to a
 * ComplianceAuthorizationCallback. Two flags travel in the fragment arguments and are read back in
 * handleArgumentsData. initView reads them to decide whether the disagree button shows. Agree
 * starts TapAuthorizationApi.checkAuthorizationFromTapTap and maps each outcome to a callback
 * method. Close and disagree report to the callback and dismiss at once.
 */
package com.taptap.sdk.compilance.widget.dialog

import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import com.taptap.sdk.compilance.ComplianceAuthorizationCallback
import com.taptap.sdk.compilance.R
import com.taptap.sdk.compilance.TapAuthorizationCallback
import com.taptap.sdk.compilance.api.TapAuthorizationApi
import com.taptap.sdk.compilance.bean.IdentityVerifyState
import com.taptap.sdk.compilance.internal.TapComplianceSettings
import com.taptap.sdk.compilance.internal.TapComplianceLoggerKt.logInfo
import com.taptap.sdk.kit.internal.extensions.gone
import com.taptap.sdk.kit.internal.extensions.visible

internal class TapAuthorizationDialog : AbsDialogFragment() {

    private var isTapUser: Boolean = false
    private var useManual: Boolean = false
    /**
     * Held only in this field, not in the arguments Bundle, so it is set only on instances built
     * by newInstance.
     */
    private var authorizationCallback: ComplianceAuthorizationCallback? = null

    /**
     * Non-null only when the inflated root is itself a ScrollView; the WebView touch handler
     * compares its scroll state with the WebView's.
     */
    private var rootContainer: ScrollView? = null

    private var tvTitle: TextView? = null
    private var ivClose: ImageView? = null
    private var webContent: WebView? = null
    private var tvAgreeUseButton: TextView? = null
    private var tvDisagreeUseButton: TextView? = null

    companion object {
        fun newInstance(
                isTapUser: Boolean,
                useManual: Boolean,
                callback: ComplianceAuthorizationCallback? = null
        ): TapAuthorizationDialog {

            val authorizationDialog = TapAuthorizationDialog()
            val bundle = Bundle()
            // These keys must match the ones read back in handleArgumentsData.
            bundle.putBoolean("key_is_tap_user", isTapUser)
            bundle.putBoolean("key_use_manual", useManual)
            authorizationDialog.arguments = bundle
            authorizationDialog.authorizationCallback = callback
            return authorizationDialog
        }
    }

    override fun getLayoutResId(): Int {
        return R.layout.compliance_dialog_tap_authorization
    }

    override fun handleArgumentsData(bundle: Bundle) {
        // A missing key reads as false, and with useManual false the disagree button is hidden.
        isTapUser = bundle.getBoolean("key_is_tap_user", false)
        useManual = bundle.getBoolean("key_use_manual", false)
    }

    override fun initView(view: View?) {
        if (view == null) return

        rootContainer = if (view is ScrollView) view else null
        tvTitle = view.findViewById(R.id.tv_title)
        ivClose = view.findViewById(R.id.iv_close)

        webContent = view.findViewById(R.id.web_content)
        tvAgreeUseButton = view.findViewById(R.id.tv_agree_use_button)
        tvDisagreeUseButton = view.findViewById(R.id.tv_disagree_use_button)

        ivClose.visible()
        ivClose?.setOnClickListener {
            authorizationCallback?.onCloseRealName()
            dismissAllowingStateLoss()
        }

        tvAgreeUseButton?.setOnClickListener {
            // The button is disabled before the request so repeated taps cannot start a second
            // check; onFail and onCancel re-enable it.
            setAgreeClickable(false)
            authorizeFromTapTap()
        }

        tvDisagreeUseButton?.setOnClickListener {
            // Passes false here, while the path reached through the TapTap check passes true.
            authorizationCallback?.goToRealNameManual(false)
            dismissAllowingStateLoss()
        }

        // Decides per move event whether the parent ScrollView may take the gesture from the
        // WebView, so nested content scrolls before the outer page.
        webContent?.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_MOVE) {
                val historyCount = event.historySize
                // With no batched samples there is no direction to measure, and the event passes
                // through untouched.
                if (historyCount > 0) {
                    // 当前手势若向下滑动则为true
                    val down = event.getHistoricalY(historyCount - 1) > event.getHistoricalY(0)
                    // A finger moving down scrolls the content up (-1), one moving up scrolls it down.
                    val webViewCanScroll = webContent?.canScrollVertically(if (down) -1 else 1)
                    val parentCanScroll = rootContainer?.canScrollVertically(if (down) -1 else 1)
                    if (down && (webContent?.scrollY == 0 || rootContainer!!.scrollY == 0)) {
                        // 手势向下滑且WebView或父scrollview在顶端时，WebView未在顶端则禁止父scrollview拦截触摸事件
                        webContent?.requestDisallowInterceptTouchEvent(webContent?.scrollY != 0)
                        return@setOnTouchListener false
                    }
                    // 仅父scrollview可滚动时允许其拦截触摸事件
                    webContent?.requestDisallowInterceptTouchEvent(
                            !(webViewCanScroll != true && parentCanScroll == true)
                    )
                }
            }
            // Returning false lets the WebView still handle every event itself.
            false
        }

        val prompt =
                TapComplianceSettings.realNameConfig?.realNameText?.tapAuth.also {
                    logInfo("authorization web content: prompt=$it")
                }
        // When prompt is null the whole block is skipped, so the texts and the disagree button's
        // visibility stay as the layout sets them.
        prompt?.run {
            tvTitle?.text = title
            val content = description ?: ""
            logInfo("authorization web content: $content")
            // A null description loads an empty page rather than skipping the load.
            webContent?.loadDataWithBaseURL(null, content, "text/html", "utf-8", null)
            tvAgreeUseButton?.text = positiveButtonText
            tvDisagreeUseButton?.text = negativeButtonText
            // The disagree button stays only when isTapUser is false and useManual is true; any
            // other combination hides it.
            if (!isManualIdentify()) {
                tvDisagreeUseButton.gone()
            }
        }
    }

    private fun isManualIdentify(): Boolean {
        return !isTapUser && useManual
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // Runs after super.onDestroy; any Throwable from destroy is printed and swallowed so
            // teardown continues.
            webContent?.destroy()
            webContent = null
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    private fun setAgreeClickable(clickable: Boolean) {
        tvAgreeUseButton?.let { it.isClickable = clickable } ?: return
    }

    private fun authorizeFromTapTap() {
        TapAuthorizationApi.checkAuthorizationFromTapTap(
                activity,
                object : TapAuthorizationCallback {
                    override fun onSuccess(identifyState: IdentityVerifyState) {
                        authorizationCallback?.onRealNameSuccess(identifyState)
                        // Only success and the manual route dismiss the dialog.
                        dismissAllowingStateLoss()
                    }

                    override fun onFail(e: Throwable?) {
                        setAgreeClickable(true)
                    }

                    override fun onCancel() {
                        setAgreeClickable(true)
                    }

                    override fun goToRealNameManual() {
                        authorizationCallback?.goToRealNameManual(true)
                        dismissAllowingStateLoss()
                    }

                    override fun goToUnderReview() {
                        // This branch neither dismisses nor re-enables the agree button, which
                        // stays unclickable.
                        authorizationCallback?.goToUnderReview()
                    }
                }
        )
    }
}
