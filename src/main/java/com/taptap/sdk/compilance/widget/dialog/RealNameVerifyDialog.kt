/*
 * Shows a dialog that collects a real name and an ID number, checks them, submits them for
 * identity verification and reacts to the result. newInstance packs its arguments into a Bundle,
 * which handleArgumentsData reads back before initView binds the views and chooses the prompt
 * text. Every click goes through onClick, which first closes an open details panel and only then
 * handles the close button, the tips text or the function button. On submit, checkIdentityInfo
 * copies the inputs into userEditIdentificationInfo, and requestIdentityVerifyInfo then reads them
 * back for the API call. A "waiting" result switches the dialog into a verifying state, where the
 * same button cancels instead of submitting.
 */
package com.taptap.sdk.compilance.widget.dialog

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.method.ScrollingMovementMethod
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.taptap.sdk.compilance.R
import com.taptap.sdk.compilance.RealNameVerifyCallback
import com.taptap.sdk.compilance.api.IdentityVerifyApi
import com.taptap.sdk.compilance.bean.IdentityVerifyInfo
import com.taptap.sdk.compilance.bean.IdentityVerifyState
import com.taptap.sdk.compilance.extensions.runOnMain
import com.taptap.sdk.compilance.internal.TapComplianceSettings
import com.taptap.sdk.compilance.internal.TapComplianceLoggerKt.logInfo
import com.taptap.sdk.compilance.widget.ComplianceUIHelper
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.extensions.gone
import com.taptap.sdk.kit.internal.extensions.visible

/**
 * 实名认证弹窗
 */
class RealNameVerifyDialog : AbsDialogFragment(), View.OnClickListener {
    companion object {
        /**
         * Number of lines the tips text may show before it is cut and given the suffix.
         */
        private const val DETAIL_TIPS_MAX_LINE = 3
        /**
         * Suffix that is appended after "..." and styled. Its length, 5 characters including the
         * leading space, is reserved in the cut.
         */
        private const val TIPS_SUFFIX = " 详细内容"

        /**
         * The Bundle keys must match the ones read in handleArgumentsData. The callback is kept
         * only as a field, not in the Bundle.
         */
        fun newInstance(
            userIdentity: String = "",
            hasAuthRecord: Boolean = false,
            callback: RealNameVerifyCallback? = null
        ): RealNameVerifyDialog {
            val dialog = RealNameVerifyDialog()
            dialog.arguments = Bundle().apply {
                putString("user_identifier", userIdentity)
                putBoolean("key_has_auth_record", hasAuthRecord)
            }
            dialog.realNameCallback = callback
            return dialog
        }
    }

    /**
     * 用户标识符
     */
    private var userIdentifier : String? = null

    /**
     * 是否有过授权记录
     */
    private var hasAuthRecord : Boolean = false

    /**
     * 当前提交的身份信息是否在审核中
     */
    private var isIdentificationInfoVerifying : Boolean = false

    /**
     * 用户当前填写的认证信息
     */
    private val userEditIdentificationInfo : IdentityVerifyInfo = IdentityVerifyInfo()

    /**
     * 标题
     */
    private var tvTitle: TextView? = null
    /**
     * 关闭按钮
     */
    private var ivClose : ImageView? = null

    /**
     * 提示信息（关于为什么要进行实名认证）
     */
    private var tvRealNameTips : TextView? = null

    /**
     * 详细内容
     */
    private var llDetailTips: LinearLayout? = null
    /**
     * 真实姓名
     */
    private var etUserRealName: EditText? = null
    /**
     * 身份证号
     */
    private var etUserIdentification: EditText? = null
    /**
     * 功能按钮
     */
    private var tvFunctionButton : TextView? = null

    /**
     * 用户授权审核中的提示信息
     */
    private var tvUserAuthorizationVerifyingTips : TextView? = null
    /**
     * 详细的提示内容
     */
    private var tvDetailInformationTips : TextView? = null

    /**
     * 实名信息结果回调
     */
    private var realNameCallback: RealNameVerifyCallback? = null

    /**
     * Layout that supplies every view ID looked up in initView.
     */
    override fun getLayoutResId(): Int {
        return R.layout.compliance_dialog_real_name
    }

    /**
     * getBoolean returns false when the key is absent, so a missing argument counts as no auth
     * record.
     */
    override fun handleArgumentsData(bundle: Bundle) {
        userIdentifier = bundle.getString("user_identifier")
        hasAuthRecord = bundle.getBoolean("key_has_auth_record")
    }

    /**
     * With a null view it returns early and leaves every view field null, so the later safe calls
     * on them do nothing.
     */
    override fun initView(view: View?) {
        if (view == null) {
            return
        }
        tvTitle = view.findViewById(R.id.tv_title)
        ivClose = view.findViewById(R.id.iv_close)
        tvRealNameTips = view.findViewById(R.id.tv_real_name_tips)
        etUserRealName = view.findViewById(R.id.et_user_real_name)
        etUserIdentification = view.findViewById(R.id.et_user_identification)
        tvFunctionButton = view.findViewById(R.id.tv_function_button)
        tvUserAuthorizationVerifyingTips = view.findViewById(R.id.tv_user_authorization_verifying_tips)
        llDetailTips = view.findViewById(R.id.ll_detail_tips)
        tvDetailInformationTips = view.findViewById(R.id.tv_detail_information_tips)
        // Lets the full description in the details panel scroll, while the tips line above may be
        // cut short.
        tvDetailInformationTips?.movementMethod = ScrollingMovementMethod.getInstance()
        // If the config or the chosen entry is null, prompt is null and the views keep their
        // layout text.
        val prompt = if (hasAuthRecord) {
            //有过授权记录，展示审核不通过样式
            TapComplianceSettings.realNameConfig?.realNameText?.authFailed
        } else {
            //没有过授权记录，展示用户手动授权样式
            TapComplianceSettings.realNameConfig?.realNameText?.manualAuth
        }
        prompt?.let {
            tvTitle?.text = it.title
            // The same description feeds the short tips text and the full details panel.
            tvRealNameTips?.setText(Html.fromHtml(it.description))
            tvDetailInformationTips?.setText(Html.fromHtml(it.description))
            tvFunctionButton?.text = it.positiveButtonText
        }
        //处理提示信息超过3行设置尾部带"... 详细内容"
        runOnMain {
            // Only the manual-auth style is cut, which matches onClick opening details only when
            // there is no auth record.
            if (!hasAuthRecord) {
                tvRealNameTips?.let {
                    if (it.lineCount > DETAIL_TIPS_MAX_LINE) {
                        //第3行末尾处留出后缀和"..."的位置
                        val splitTextLength = (it.layout?.getLineEnd(DETAIL_TIPS_MAX_LINE - 1) ?: 0) - TIPS_SUFFIX.length - 3
                        var splitText = it.text.toString().substring(0, splitTextLength) + "...$TIPS_SUFFIX"
                        val spanSplitText = SpannableString(splitText)
                        // Here startIndex is 52 + 3 = 55, so both spans cover 55 to 60, which is
                        // only the suffix.
                        val startIndex = splitText.indexOf(TIPS_SUFFIX)
                        spanSplitText.setSpan(
                            ForegroundColorSpan(Color.parseColor("#00D9C5")),
                            startIndex,
                            startIndex + TIPS_SUFFIX.length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        spanSplitText.setSpan(
                            StyleSpan(Typeface.BOLD),
                            startIndex,
                            startIndex + TIPS_SUFFIX.length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        it.text = spanSplitText
                    }
                }
            }
        }
        //关闭按钮
        ivClose.visible()
        // The dialog is the listener for all three views, and onClick tells them apart by
        // comparing view identity.
        ivClose?.setOnClickListener(this)
        //提示信息点击
        tvRealNameTips?.setOnClickListener(this)
        //功能按钮
        tvFunctionButton?.setOnClickListener(this)
    }

    /**
     * If the details panel is open, any click only hides it and is consumed. Nothing else runs
     * until the next click.
     */
    override fun onClick(view: View?) {
        //优先处理细节提示
        if (isDetailTipsShowing()) {
            return
        }
        if (view == ivClose) {
            //关闭按钮
            realNameCallback?.onCloseRealName()
            // The callback is told before the dialog goes away. The cancel path at the function
            // button does not call it.
            dismissAllowingStateLoss()
        } else if (view == tvRealNameTips) {
            //提示信息
            if (!hasAuthRecord) {
                llDetailTips.visible()
            }
        } else if (view == tvFunctionButton) {
            //功能按钮：审核中-》取消按钮；否则-》提交按钮
            if (isIdentificationInfoVerifying) {
                //取消实名认证
                dismissAllowingStateLoss()
            } else {
                //手动填写实名信息
                //检测实名信息
                if (checkIdentityInfo()) {
                    requestIdentityVerifyInfo()
                }
            }
        }
    }

    /**
     * 检测用户输入的实名信息
     */
    private fun checkIdentityInfo() : Boolean {
        // A null editableText gives a null string, which the isNullOrEmpty check below catches.
        // Only emptiness is checked here, not format.
        val realName = etUserRealName?.editableText?.toString()
        if (realName.isNullOrEmpty()) {
            ComplianceUIHelper.showToast(TapTapKit.getContext() , "姓名不能为空")
            return false
        }
        val identificationInfo = etUserIdentification?.editableText?.toString()
        if (identificationInfo.isNullOrEmpty()) {
            ComplianceUIHelper.showToast(TapTapKit.getContext() , "身份信息不能为空")
            return false
        }
        // Storing the values here is what lets requestIdentityVerifyInfo read them, so this check
        // must run first.
        userEditIdentificationInfo.apply {
            name = realName
            idCard = identificationInfo
        }
        return true
    }

    /**
     * 判断当前展示的详细的提示
     * @return：true：存在详细提示展示 false：不存在
     */
    private fun isDetailTipsShowing() : Boolean {
        // This has a side effect: a visible panel is hidden, and the true result tells onClick to
        // stop.
        if (llDetailTips?.visibility == View.VISIBLE) {
            llDetailTips.gone()
            return true
        }
        return false
    }

    /**
     * 手动认证实名信息
     */
    private fun requestIdentityVerifyInfo() {
        val realName = userEditIdentificationInfo.name
        val identificationInfo = userEditIdentificationInfo.idCard
        // Returns silently when checkIdentityInfo has not stored both values.
        if (realName.isNullOrEmpty() || identificationInfo.isNullOrEmpty()) {
            return
        }
        IdentityVerifyApi.requestIdentityVerifyInfoManually(realName , identificationInfo , object : TapTapCallback<IdentityVerifyState> {
            override fun onSuccess(result: IdentityVerifyState) {
                logInfo("requestIdentityVerifyInfoManually success: result=$result")
                // The string verifyState selects the branch. Any value other than "pass" or
                // "waiting" counts as a rejection.
                when (result.verifyState) {
                    "pass" -> {
                        //认证通过
                        ComplianceUIHelper.showToast(TapTapKit.getContext() , "提交成功")
                        realNameCallback?.onRealNameResult(result)
                        dismissAllowingStateLoss()
                    }
                    "waiting" -> {
                        //正在审核：则显示审核中的样式
                        isIdentificationInfoVerifying = true
                        tvUserAuthorizationVerifyingTips.visible()
                        tvRealNameTips.gone()
                        etUserRealName.gone()
                        etUserIdentification.gone()
                        // When authWaiting is present, its description and button text replace the
                        // ones shown for manual entry.
                        TapComplianceSettings.realNameConfig?.realNameText?.authWaiting?.let {
                            tvUserAuthorizationVerifyingTips?.text = Html.fromHtml(it.description)
                            tvFunctionButton?.text = it.positiveButtonText
                        }
                    }
                    else -> {
                        //显示认证失败的提示
                        isIdentificationInfoVerifying = false
                        ComplianceUIHelper.showToast(TapTapKit.getContext() , "认证未通过，请提交真实信息")
                    }
                }
            }

            // A failed request shows the same message as a rejected result. It does not call the
            // callback and leaves the dialog open.
            override fun onFail(exception: TapTapException) {
                logInfo("requestIdentityVerifyInfoManually failed: cause=${exception.message}")
                ComplianceUIHelper.showToast(TapTapKit.getContext() , "认证未通过，请提交真实信息")
            }
        })
    }
}
