package com.taptap.sdk.compilance.widget.dialog

import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.TextView
import com.taptap.sdk.compilance.HealthReminderCallback
import com.taptap.sdk.compilance.R
import com.taptap.sdk.kit.internal.extensions.gone

/**
 * Anti-addiction reminder with a single button. Types: 1001 play time used up, 1002 verification
 * under review, 1003 no play time at start, 1004 time left, 1005 purchase refused.
 */
class HealthReminderDialog : AbsDialogFragment() {
    companion object {
        fun newInstance(
            type: Int,
            title: String? = "",
            description: String? = "",
            buttonText: String? = "",
            footerText: String? = "",
            callback: HealthReminderCallback? = null
        ): HealthReminderDialog {
            val dialog = HealthReminderDialog()
            dialog.arguments = Bundle().apply {
                putInt("key_type", type)
                putString("key_title", title)
                putString("key_description", description)
                putString("key_button_text", buttonText)
                putString("key_footer_text", footerText)
            }
            // Like the sibling dialogs, the callback is kept in a field, not in the bundle.
            dialog.reminderCallback = callback
            return dialog
        }
    }

    private var type = 0
    private var title: String? = null
    private var description: String? = null
    private var buttonText: String? = null
    private var footerText: String? = null
    private var reminderCallback: HealthReminderCallback? = null

    override fun getLayoutResId(): Int = R.layout.compliance_dialog_health_reminder

    override fun handleArgumentsData(bundle: Bundle) {
        type = bundle.getInt("key_type")
        title = bundle.getString("key_title")
        description = bundle.getString("key_description")
        buttonText = bundle.getString("key_button_text")
        footerText = bundle.getString("key_footer_text")
    }

    override fun initView(view: View?) {
        if (view == null) return
        // Only the button closes it, so the time-left reminder cannot be passed without entering.
        isCancelable = false
        // The under-review reminder is shown without texts, so it takes its own.
        if (type == 1002) {
            if (title.isNullOrEmpty()) title = getString(R.string.compliance_under_review_title)
            if (description.isNullOrEmpty()) {
                description = getString(R.string.compliance_under_review_description)
            }
            if (buttonText.isNullOrEmpty()) buttonText = getString(R.string.compliance_ok)
        }
        view.findViewById<TextView>(R.id.tv_title)?.text = title
        view.findViewById<TextView>(R.id.tv_description)?.text = Html.fromHtml(description ?: "")
        val footer = view.findViewById<TextView>(R.id.tv_footer)
        if (footerText.isNullOrEmpty()) footer.gone() else footer?.text = footerText
        val button = view.findViewById<TextView>(R.id.tv_button)
        if (!buttonText.isNullOrEmpty()) button?.text = buttonText
        button?.setOnClickListener {
            when (type) {
                1004 -> reminderCallback?.enterGame()
                1002 -> reminderCallback?.checkPending()
            }
            dismissAllowingStateLoss()
        }
    }
}
