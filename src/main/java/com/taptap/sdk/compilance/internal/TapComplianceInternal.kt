/*
 * Runs an anti-addiction compliance flow for a game session. startupWithTapTap fetches a real-name
 * config, then checkUserIdentification gets an identity token from the cache, an upgrade call, a
 * local TapTap token or the server, and falls back to an authorization dialog. A passing token
 * goes to bindUser. bindUser fetches the user's anti-addiction config, stores the user info and
 * checks play state, reporting what it finds as numeric codes through notifyMessageInternal. That
 * method updates the shared canPlay flag, records tracking events and forwards codes to registered
 * callbacks on the main thread. While canPlay is true, a lifecycle callback stops and restarts
 * play timing on background and foreground, and in test mode it shows a small label window on the
 * resumed activity.
 */
package com.taptap.sdk.compilance.internal

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import com.taptap.sdk.compilance.ComplianceAuthorizationCallback
import com.taptap.sdk.compilance.HealthReminderCallback
import com.taptap.sdk.compilance.R
import com.taptap.sdk.compilance.RealNameVerifyCallback
import com.taptap.sdk.compilance.TapTapComplianceCallback
import com.taptap.sdk.compilance.api.ConfigApi
import com.taptap.sdk.compilance.api.IdentityVerifyApi
import com.taptap.sdk.compilance.api.PaymentApi
import com.taptap.sdk.compilance.bean.CheckPaymentResult
import com.taptap.sdk.compilance.bean.CheckPlayResult
import com.taptap.sdk.compilance.bean.IdentityVerifyState
import com.taptap.sdk.compilance.bean.RealNameConfig
import com.taptap.sdk.compilance.bean.UserAntiConfig
import com.taptap.sdk.compilance.bean.UserInfo
import com.taptap.sdk.compilance.extensions.getRandomString
import com.taptap.sdk.compilance.extensions.runOnMain
import com.taptap.sdk.compilance.internal.TapComplianceLoggerKt.LOGGER_TAG
import com.taptap.sdk.compilance.model.PlayLogModel
import com.taptap.sdk.compilance.model.TapLoginModel
import com.taptap.sdk.compilance.model.TimingModel
import com.taptap.sdk.compilance.model.UserModel
import com.taptap.sdk.compilance.widget.ComplianceUIHelper
import com.taptap.sdk.compilance.widget.dialog.HealthReminderDialog
import com.taptap.sdk.compilance.widget.dialog.RealNameVerifyDialog
import com.taptap.sdk.compilance.widget.dialog.TapAuthorizationDialog
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.extensions.generateSessionId
import com.taptap.sdk.kit.internal.extensions.toPx
import com.taptap.sdk.kit.internal.service.KitService
import com.taptap.sdk.kit.internal.utils.TapActivityLifecycleCallbacks
import com.taptap.sdk.kit.internal.utils.TapActivityLifecycleTracker
import com.taptap.sdk.openlog.api.OpenLogService
import kotlinx.serialization.json.JsonElement
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.mp.KoinPlatform
import java.lang.ref.WeakReference

/**
 * Holds process-wide mutable state. Most fields are plain vars shared between network callbacks
 * and main-thread blocks. Only attachState is volatile, and only registerComplianceCallback is
 * synchronized.
 */
object TapComplianceInternal : KoinComponent {

    /**
     * Tracks the test label: -1 means nothing is attached or pending, 0 means an attach is posted
     * but has not run yet, and 1 means the label is added to currentActivity's window.
     */
    @Volatile
    internal var attachState = -1

    /**
     * The activity whose window holds the label; the reference is weak, so holding it does not
     * keep a finished activity alive.
     */
    internal var currentActivity: WeakReference<Activity>? = null

    /**
     * Target of a pending attach. It is cleared when the attach completes or when the label is
     * hidden.
     */
    internal var destActivity: WeakReference<Activity>? = null

    /**
     * Set by startupWithTapTap; showReminderDialog uses it and returns without showing anything
     * once the reference is empty.
     */
    private var gameActivity: WeakReference<Activity>? = null

    /**
     * Set when the authorization dialog reports success; checkRealNameTips shows a toast once and
     * then resets it.
     */
    internal var isFirstUseTapRealName: Boolean = false

    /**
     * Picks "manual_verify" or "fast_verify" in every tracking event; goTapFastAuth resets it to
     * false each time it runs.
     */
    internal var isManuallyVerify: Boolean = false

    /**
     * Set by handleLoginSuccess for a non-adult user, so that noticeGamePlayable later dispatches
     * 500 and starts timing only once.
     */
    private var noticeGameCanPlay: Boolean = false

    private var testEnvironment: Boolean = false

    /**
     * The same label view is reused across activities for as long as the weak reference still
     * holds it.
     */
    internal var testModeTipsView: WeakReference<View>? = null

    fun isTestEnvironment(): Boolean = testEnvironment

    /**
     * Empty string when no user is bound.
     */
    val currentAccessToken: String
        get() {
            return UserModel.currentUser?.accessToken ?: ""
        }

    internal var canPlay: Boolean = false

    /**
     * 100 and 110 are the values fetchUserAntiConfig stores when the server gives no age, so both
     * map to -1, as do a null user and withUserAgeInfo being false. Example: 16 gives 16, and 110
     * gives -1.
     */
    val currentAgeLimit: Int
        get() {
            if (!withUserAgeInfo) return -1
            val age = UserModel.currentUser?.ageLimit
            return if (age == 100 || age == 110) {
                -1
            } else {
                UserModel.currentUser?.ageLimit ?: -1
            }
        }

    /**
     * 0 when no user is bound.
     */
    val remainingTime: Int
        get() {
            return UserModel.currentUser?.remainTime ?: 0
        }

    /**
     * Same rule as currentAgeLimit, written with takeIf: a null user, 100 or 110 all give -1.
     */
    val userAgeRange: Int
        get() {
            if (!withUserAgeInfo) return -1
            return UserModel.currentUser?.ageLimit?.takeIf { it != 100 && it != 110 }
                ?: -1
        }

    var showSwitchAccount: Boolean = false

    /**
     * When false, both currentAgeLimit and userAgeRange return -1 whatever the stored age is.
     */
    var withUserAgeInfo: Boolean = true

    var clientId = ""

    /**
     * Game-supplied identifier from startupWithTapTap; it is copied into UserInfo and into the app
     * duration log parameters.
     */
    var userId = ""

    /**
     * Regenerated on each startup, so all tracker events of one flow share the same id.
     */
    internal var currentSessionId = ""

    var regionType = 0

    /**
     * Injected services resolve from the global Koin instance.
     */
    override fun getKoin() = KoinPlatform.getKoin()

    /**
     * Dispatch iterates over an array copy, so a listener can unregister itself inside
     * onComplianceResult without disturbing the loop.
     */
    internal val complianceCallbacks = mutableListOf<TapTapComplianceCallback>()

    /**
     * One lazy instance, so register and unregister always pass the same object. Pause and resume
     * toggle the test label; background and foreground stop and restart play timing.
     */
    internal val appLifecycleCallback by lazy {
        object : TapActivityLifecycleCallbacks {
            override fun onActivityPaused(activity: Activity) {
                hideTestEnvironmentTips(activity)
            }

            override fun onActivityResumed(activity: Activity) {
                showTestEnvironmentTips(activity)
            }

            override fun onBackground(context: Context) {
                leaveGame()
            }

            override fun onForeground(context: Context) {
                enterGame()
            }
        }
    }

    private val kitService by inject<KitService>()

    private val openLogService by inject<OpenLogService>()

    /**
     * False when no user is bound.
     */
    private fun isAdult(): Boolean {
        return UserModel.currentUser?.isAdult == true
    }

    /**
     * Upgrade first. On failure, a locally valid TapTap token leads to verifyWithTapToken and
     * otherwise to verifyFromServer; every path ends in handleVerifyResult or handleVerifyError.
     */
    private fun tryUpgradeToken(activity: Activity) {
        TapLogger.logi(LOGGER_TAG, "try upgrade token")
        IdentityVerifyApi.upgradeToken(object : TapTapCallback<IdentityVerifyState> {
            override fun onFail(exception: TapTapException) {
                // 本地检查登录状态, 有token走token2验证
                if (TapLoginModel.INSTANCE.checkAccessTokenLocally(null)) {
                    TapLogger.logi(LOGGER_TAG, "has local oauth access token")
                    verifyWithTapToken(activity)
                } else {
                    TapLogger.logi(LOGGER_TAG, "no local access token, fetch from server")
                    verifyFromServer(activity)
                }
            }

            override fun onSuccess(result: IdentityVerifyState) {
                handleVerifyResult(activity, result)
            }
        })
    }

    /**
     * Any failure here opens the authorization dialog through handleVerifyError instead of
     * reporting an error code.
     */
    internal fun verifyWithTapToken(activity: Activity) {
        IdentityVerifyApi.getTokenWithTapToken(
            null,
            object : TapTapCallback<IdentityVerifyState> {
                override fun onFail(exception: TapTapException) {
                    handleVerifyError(activity)
                }

                override fun onSuccess(result: IdentityVerifyState) {
                    handleVerifyResult(activity, result)
                }
            })
    }

    /**
     * Same handling as verifyWithTapToken, but the state is requested from the server without a
     * TapTap token.
     */
    internal fun verifyFromServer(activity: Activity) {
        IdentityVerifyApi.requestIdentityVerifyInfoRemotely(object : TapTapCallback<IdentityVerifyState> {
            override fun onFail(exception: TapTapException) {
                handleVerifyError(activity)
            }

            override fun onSuccess(result: IdentityVerifyState) {
                handleVerifyResult(activity, result)
            }
        })
    }

    internal fun handleVerifyError(activity: Activity) {
        TapLogger.logi(LOGGER_TAG, "handle verify error")
        goTapFastAuth(activity)
    }

    /**
     * "pass" binds using the returned token. "waiting" shows reminder type 1002 on gameActivity,
     * not on the passed activity, and its checkPending dispatches 9002 straight to callbacks with
     * no tracking event. Any other state, including an empty one, opens the authorization dialog.
     */
    internal fun handleVerifyResult(activity: Activity, result: IdentityVerifyState) {
        TapLogger.logi(LOGGER_TAG, "handle verify result: result=$result")
        when (result.verifyState) {
            "pass" -> {
                // 认证通过
                bindUser(result.accessToken)
            }

            "waiting" -> {
                // 审核中
                showReminderDialog(1002, reminderCallback = object : HealthReminderCallback {
                    override fun checkPending() {
                        dispatchComplianceMessage(9002)
                    }
                })
            }

            else -> {
                // 未进行实名认证
                goTapFastAuth(activity)
            }
        }
    }

    /**
     * Shows the success toast only for the first check after a dialog-driven real-name success.
     */
    private fun checkRealNameTips() {
        if (isFirstUseTapRealName) {
            isFirstUseTapRealName = false
            ComplianceUIHelper.showToast(
                TapTapKit.context,
                R.string.compliance_realname_success
            )
        }
    }

    /**
     * Returns when nothing is attached or pending. The state is reset whichever activity pauses,
     * but the view is removed only through the window manager of the activity that owns it.
     */
    internal fun hideTestEnvironmentTips(activity: Activity?) {
        if (activity == null || attachState < 0 || activity.isDestroyed) return
        attachState = -1
        if (currentActivity?.get() == activity) {
            activity.windowManager.removeViewImmediate(testModeTipsView?.get())
        }
        currentActivity = null
        destActivity = null
    }

    /**
     * Skips when test mode is off, when an attach is already pending or done, or when this
     * activity already shows the label.
     */
    internal fun showTestEnvironmentTips(activity: Activity?) {
        if (!testEnvironment) return
        if (activity == null || attachState >= 0) return
        if (currentActivity?.get() == activity) return
        attachState = 0
        destActivity = WeakReference(activity)
        // The posted block checks the state again. A pause in between resets attachState to -1,
        // and a later resume for another activity replaces destActivity. Either one makes this
        // stale attach a no-op. A view posts it only once the activity's window is attached, which
        // a new activity's is after its first resume.
        activity.window.decorView.post {
            if (attachState != 0 || currentActivity?.get() == activity
                || destActivity != null && destActivity?.get() != activity
            ) return@post
            val windowManager = activity.windowManager
            // A new TextView is built only when the weak reference has been cleared; otherwise the
            // existing view is added again.
            if (testModeTipsView?.get() == null) {
                val textView = TextView(activity)
                textView.setTextColor(Color.RED)
                textView.text = "当前处于防沉迷调试模式"
                textView.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                testModeTipsView = WeakReference<View>(textView)
            }
            val params = WindowManager.LayoutParams()
            params.width = 100f.toPx()
            params.height = 50f.toPx()
            // The attached-dialog type combined with the decor view's window token ties the label
            // window to the activity window. That token exists only once the window is attached,
            // which is why this runs inside post.
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG
            params.token = activity.window.decorView.windowToken
            params.format = PixelFormat.TRANSPARENT
            params.dimAmount = 0f
            params.gravity = Gravity.END or Gravity.TOP
            // Not focusable and not touchable, so taps and keys pass through to the game;
            // dimAmount 0 means FLAG_DIM_BEHIND darkens nothing.
            params.flags =
                WindowManager.LayoutParams.FLAG_DIM_BEHIND or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            windowManager.addView(testModeTipsView?.get(), params)
            // Record the owner, mark the label attached and clear the pending target, so the guard
            // at the top of the posted block rejects later stale posts.
            currentActivity = WeakReference(activity)
            attachState = 1
            destActivity = null
        }
    }

    /**
     * Stops timing only for a bound user who is allowed to play.
     */
    internal fun leaveGame() {
        TapLogger.logi(
            LOGGER_TAG,
            "leaveGame: current user=${UserModel.currentUser}, is timing=${TimingModel.isTiming}, can play=$canPlay"
        )
        if (UserModel.currentUser == null || !canPlay) return
        TimingModel.unbind()
    }

    /**
     * Also skips when timing already runs, so repeated foreground events do not bind the timer
     * twice.
     */
    internal fun enterGame() {
        TapLogger.logi(
            LOGGER_TAG,
            "enterGame: current user=${UserModel.currentUser}, is timing=${TimingModel.isTiming}, can play=$canPlay"
        )
        if (UserModel.currentUser == null || TimingModel.isTiming || !canPlay) return
        TimingModel.bind()
    }

    /**
     * 展示实名认证弹窗。
     *
     * @param activity 当前 Activity 。
     */
    internal fun showRealNameDialog(activity: Activity) {
        // Closing goes through notifyMessageInternal(9002), which records a cancel event before
        // dispatching; a result binds the user with the returned token.
        val dialog = RealNameVerifyDialog.newInstance(userId, false, object : RealNameVerifyCallback {
            override fun onCloseRealName() {
                notifyMessageInternal(9002)
            }

            override fun onRealNameResult(result: IdentityVerifyState) {
                bindUser(result.accessToken)
            }
        })
        if (!dialog.isAdded) {
            dialog.show(activity.fragmentManager, "RealNameVerifyDialog")
        }
    }

    /**
     * 展示防沉迷提示弹窗。
     */
    private fun showReminderDialog(
        type: Int,
        title: String? = "",
        description: String? = "",
        footerText: String? = "",
        buttonText: String? = "",
        reminderCallback: HealthReminderCallback? = null
    ) {
        // Returns silently once the game activity is gone. Note that buttonText is passed to
        // newInstance before footerText, the reverse of this method's parameter order.
        gameActivity?.get() ?: return
        val dialog = HealthReminderDialog.newInstance(
            type,
            title,
            description,
            buttonText,
            footerText,
            reminderCallback
        )
        if (!dialog.isAdded) {
            dialog.show(gameActivity?.get()?.fragmentManager, "HealthReminderDialog")
        }
    }

    /**
     * 展示审核中弹窗。
     */
    internal fun showUnderReviewDialog(activity: Activity) {
        // Under-review dialog on the given activity; checkPending dispatches 9002 directly, with
        // no tracking event.
        val dialog = HealthReminderDialog.newInstance(
            1002,
            callback = object : HealthReminderCallback {
                override fun checkPending() {
                    dispatchComplianceMessage(9002)
                }
            })
        if (!dialog.isAdded) {
            dialog.show(activity.fragmentManager, "UnderReviewDialog")
        }
    }

    /**
     * 启动登陆后认证。
     *
     * @param activity 游戏 Activity
     * @param userIdentity 游戏生成的玩家用户标识。
     */
    fun startupWithTapTap(activity: Activity, userIdentity: String) {
        // Each startup gets a fresh session id before the start event is tracked.
        currentSessionId = generateSessionId()
        ComplianceTracker.trackStart(
            "startup",
            currentSessionId
        )

        // Kept for reminder dialogs that appear later, after this activity reference is no longer
        // passed around.
        gameActivity = WeakReference(activity)
        TapLogger.logi(LOGGER_TAG, "startup check anti-addiction")
        kitService.setGameUserId(userIdentity)
        userId = userIdentity
        // Loading stays visible until the config request returns either way. Failure reports 1200
        // with a description, and success moves on to the identity check.
        ComplianceUIHelper.showLoading(activity)
        ConfigApi.fetchRealNameConfig(object : TapTapCallback<RealNameConfig> {
            override fun onFail(exception: TapTapException) {
                ComplianceUIHelper.dismissLoading()
                TapLogger.loge(
                    LOGGER_TAG,
                    "fetchRealNameConfig fail: cause ${exception.message}",
                    exception
                )
                notifyMessageInternal(
                    1200,
                    mapOf("description" to "应用配置参数无效")
                )
            }

            override fun onSuccess(config: RealNameConfig) {
                ComplianceUIHelper.dismissLoading()
                checkUserIdentification(activity)
                TapLogger.logi(LOGGER_TAG, "fetchRealNameConfig success: result=$config")
            }
        })
    }

    internal fun checkUserIdentification(activity: Activity) {
        // A non-empty cached token is treated as passed and goes straight to bindUser, with no
        // upgrade or server call.
        val cachedToken = TapComplianceSettings.getCachedAccessTokenV2()
        if (cachedToken.isNotEmpty()) {
            TapLogger.logi(LOGGER_TAG, "continue with cached access token v2")
            handleVerifyResult(
                activity,
                IdentityVerifyState("pass", cachedToken)
            )
        } else {
            tryUpgradeToken(activity)
        }
    }

    private fun goTapFastAuth(activity: Activity) {
        TapLogger.logi(LOGGER_TAG, "go tap fast auth")
        isManuallyVerify = false
        // True only when the user is logged in with TapTap but the local access token check fails.
        val tapLogin = TapLoginModel.INSTANCE.isTapLoggedIn && !TapLoginModel.INSTANCE.checkAccessTokenLocally(null)
        // A missing config counts as manual verification being disabled.
        val manual = TapComplianceSettings.realNameConfig?.manualAuthEnable == true
        val dialog = TapAuthorizationDialog.newInstance(
            tapLogin,
            manual,
            object : ComplianceAuthorizationCallback {
                override fun goToRealNameManual(loginAsDifferentAccount: Boolean) {
                    showRealNameDialog(activity)
                    // Set after the dialog is shown, so tracking reports manual verification only
                    // when the config enables it.
                    isManuallyVerify = manual
                }

                override fun goToUnderReview() {
                    showUnderReviewDialog(activity)
                }

                // Cancel is tracked only; no code reaches the compliance callbacks.
                override fun onCancel() {
                    ComplianceTracker.trackCancel(
                        "startup",
                        currentSessionId,
                        mapOf(
                            "identity_verify_type" to if (isManuallyVerify) {
                                "manual_verify"
                            } else {
                                "fast_verify"
                            },
                        )
                    )
                }

                override fun onCloseRealName() {
                    notifyMessageInternal(9002)
                }

                override fun onRealNameSuccess(identifyState: IdentityVerifyState) {
                    isFirstUseTapRealName = true
                    bindUser(identifyState.accessToken)
                }
            })
        if (!dialog.isAdded) {
            dialog.show(activity.fragmentManager, "TapAuthorizationDialog")
        }
    }

    /**
     * Central switch for result codes. title and description default to empty when missing or not
     * strings. A code not listed changes nothing except the lifecycle registration at the end.
     */
    fun notifyMessageInternal(code: Int, extra: Map<String, Any>? = null) {
        val title = extra?.get("title") as? String ?: ""
        val description = extra?.get("description") as? String ?: ""
        when (code) {
            // canPlay is set before handleLoginSuccess, so the lifecycle registration below runs
            // for this call.
            500 -> {
                canPlay = true
                handleLoginSuccess()
                ComplianceTracker.trackSuccess(
                    "startup", currentSessionId, mapOf(
                        "identity_verify_type" to if (isManuallyVerify) {
                            "manual_verify"
                        } else {
                            "fast_verify"
                        },
                    )
                )
            }

            // handleRemindType decides canPlay and whether the code is dispatched; each of these
            // codes is tracked as a startup success.
            1030, 1050, 1095 -> {
                handleRemindType(code, extra, title, description)
                ComplianceTracker.trackSuccess(
                    "startup", currentSessionId, mapOf(
                        "identity_verify_type" to if (isManuallyVerify) {
                            "manual_verify"
                        } else {
                            "fast_verify"
                        },
                    )
                )
            }

            // Blocks play and reports 1100; fetchUserAntiConfig sends this when the age check does
            // not allow play.
            1100 -> {
                canPlay = false
                dispatchComplianceMessage(1100)
                ComplianceTracker.trackSuccess(
                    "startup", currentSessionId, mapOf(
                        "identity_verify_type" to if (isManuallyVerify) {
                            "manual_verify"
                        } else {
                            "fast_verify"
                        },
                    )
                )
            }

            // The only branch tracked as a failure; extra, which carries the description, is
            // forwarded to callbacks.
            1200 -> {
                canPlay = false
                dispatchComplianceMessage(1200, extra)
                ComplianceTracker.trackFail(
                    "startup", currentSessionId, mapOf(
                        "identity_verify_type" to if (isManuallyVerify) {
                            "manual_verify"
                        } else {
                            "fast_verify"
                        },
                    ), code, "invalid client or network error"
                )
            }

            // 1000 and 1001 block play and refresh the duration parameters, without a tracking
            // event.
            1000 -> {
                canPlay = false
                sendDurationExtra()
                dispatchComplianceMessage(1000)
            }

            1001 -> {
                canPlay = false
                sendDurationExtra()
                dispatchComplianceMessage(1001)
            }

            // Clears the cached tokens, then unbindUser, which sends 1000 back through this
            // method.
            9001 -> {
                TapComplianceSettings.clearAllCachedToken()
                unbindUser()
            }
            // Records a cancel event, then dispatches 9002.
            9002 -> {
                ComplianceTracker.trackCancel(
                    "startup", currentSessionId, mapOf(
                        "identity_verify_type" to if (isManuallyVerify) {
                            "manual_verify"
                        } else {
                            "fast_verify"
                        },
                    )
                )
                dispatchComplianceMessage(9002)
            }
        }
        // Registration runs on the main thread after every code while canPlay is true, always with
        // the same lazy instance; unregistering happens only in unbindUserWithoutNotification and
        // exitTestEnvironment.
        runOnMain {
            if (canPlay) TapActivityLifecycleTracker.registerActivityLifecycleCallbacks(
                appLifecycleCallback
            )
        }
    }

    /**
     * An adult gets 500, fresh duration parameters, timing and the one-time toast right away. A
     * non-adult only sets noticeGameCanPlay, which the enter button of the 1095 reminder consumes
     * through noticeGamePlayable.
     */
    private fun handleLoginSuccess() {
        if (isAdult()) {
            dispatchComplianceMessage(500)
            sendDurationExtra()
            enterGame()
            checkRealNameTips()
        } else {
            noticeGameCanPlay = true
        }
    }

    /**
     * Posted to the main thread; listeners get the code and extra unchanged.
     */
    private fun dispatchComplianceMessage(code: Int, extra: Map<String, Any>? = null) =
        runOnMain {
            complianceCallbacks.toTypedArray().forEach { it.onComplianceResult(code, extra) }
        }

    /**
     * Does nothing when no user is bound; in that case the callback is never invoked.
     */
    fun submitPayment(
        amount: Int,
        callback: TapTapCallback<JsonElement?>? = null
    ) {
        if (UserModel.currentUser == null) return
        PaymentApi.submitPayment(
            amount,
            object : TapTapCallback<JsonElement> {
                override fun onFail(exception: TapTapException) {
                    callback?.onFail(exception)
                }

                override fun onSuccess(result: JsonElement) {
                    callback?.onSuccess(result)
                }
            })
    }

    /**
     * The callback is invoked first. If status is false, a type 1005 reminder with a
     * return-to-game button and no reminder callback is then shown on gameActivity.
     */
    fun checkPayment(
        activity: Activity,
        amount: Int,
        callback: TapTapCallback<CheckPaymentResult>? = null
    ) {
        if (UserModel.currentUser == null) return
        PaymentApi.checkPayment(
            amount,
            object : TapTapCallback<CheckPaymentResult> {
                override fun onFail(exception: TapTapException) {
                    callback?.onFail(exception)
                }

                override fun onSuccess(result: CheckPaymentResult) {
                    callback?.onSuccess(result)
                    if (!result.status) {
                        showReminderDialog(
                            1005,
                            result.title,
                            result.description,
                            "",
                            activity.getString(R.string.compliance_return_game)
                        )
                    }
                }
            })
    }

    /**
     * 绑定玩家，若有已绑定用户，自动解绑
     * 并在绑定后获取用户的属性状态并添加定时器
     */
    fun bindUser(accessToken: String, callback: TapTapCallback<Any?>? = null) {
        unbindUserWithoutNotification()
        val verifyState = IdentityVerifyState(
            "pass",
            accessToken
        )
        UserModel.updateIdentifyState(verifyState)
        TapComplianceSettings.cacheAccessTokenV2(accessToken)
        fetchUserAntiConfig(verifyState, object : TapTapCallback<IdentityVerifyState> {
            override fun onFail(exception: TapTapException) {
                callback?.onFail(exception)
            }

            override fun onSuccess(result: IdentityVerifyState) {
                // result.ageLimit has already been normalized by fetchUserAntiConfig, so a missing
                // age is stored as 100 or 110, never as a negative number.
                UserModel.updateCurrentUserInfo(
                    UserInfo(
                        userId = TapComplianceInternal.userId,
                        ageLimit = result.ageLimit,
                        accessToken = result.accessToken
                    )
                )
                checkPlayable(callback)
            }
        })
    }

    /**
     * If the first value is true, handleUnlimitedAge runs, using a default CheckPlayResult when
     * the second is null; if false, the result is 500. The caller's callback gets success with
     * null after the notification, or failure before 1200 is reported.
     */
    internal fun checkPlayable(callback: TapTapCallback<Any?>?) {
        PlayLogModel.checkUserState(object : TapTapCallback<Pair<Boolean, CheckPlayResult?>> {
            override fun onFail(exception: TapTapException) {
                callback?.onFail(exception)
                notifyMessageInternal(
                    1200, mapOf(
                        "description" to "网络异常，请稍后重试"
                    )
                )
            }

            override fun onSuccess(data: Pair<Boolean, CheckPlayResult?>) {
                if (data.first) {
                    handleUnlimitedAge(data.second ?: CheckPlayResult())
                } else {
                    notifyMessageInternal(500)
                }
                callback?.onSuccess(null)
            }
        })
    }

    private fun fetchUserAntiConfig(
        verifyState: IdentityVerifyState,
        callback: TapTapCallback<IdentityVerifyState>
    ) {
        ConfigApi.fetchUserAntiConfig(object : TapTapCallback<UserAntiConfig> {
            override fun onFail(exception: TapTapException) {
                notifyMessageInternal(
                    1200, mapOf(
                        "description" to "网络异常，请稍后重试"
                    )
                )
                callback.onFail(exception)
            }

            override fun onSuccess(result: UserAntiConfig) {
                // A negative or absent ageLimit becomes 110 for an adult and 100 otherwise. For
                // example, -1 with isAdult=true is stored as 110, while 16 is kept as 16.
                (result.realNameState?.ageLimit ?: -1).let { ageLimit ->
                    verifyState.ageLimit = if (ageLimit < 0) {
                        if (result.realNameState?.isAdult == true) 110 else 100
                    } else {
                        ageLimit
                    }
                    //更新心跳间隔
                    TimingModel.timingInterval = result.antiAddiction?.policyHeartbeatInterval
                        ?: 120
                    // 重新生成sessionId
                    PlayLogModel.sessionId = getRandomString(32)
                    // Only an explicit true allows play; a null ageCheckResult counts as refused.
                    // The heartbeat interval and session id above are updated in either case.
                    if (result.ageCheckResult?.allow != true) {
                        notifyMessageInternal(1100)
                        // Failing here makes bindUser skip storing user info and checkPlayable;
                        // bindUser's own callback receives this exception.
                        callback.onFail(TapTapException("age check result: not allow"))
                    } else {
                        callback.onSuccess(verifyState)
                    }
                }
            }
        })
    }

    /**
     * An adult gets 500. Otherwise remainTime of 0 or less sends only 1030, while a positive value
     * sends 500 and then 1095. Example: remainTime 0 gives 1030, and 300 gives 500 followed by
     * 1095, both with the message built by generateAlertMessage.
     */
    internal fun handleUnlimitedAge(result: CheckPlayResult) {
        val user = UserModel.currentUser
        if (user != null && user.isAdult) {
            notifyMessageInternal(500)
            return
        }
        val code: Int
        if (result.remainTime <= 0) {
            code = 1030
        } else {
            notifyMessageInternal(500)
            code = 1095
        }
        notifyMessageInternal(
            code,
            TapComplianceSettings.generateAlertMessage(
                result.remainTime,
                result.title,
                result.description
            )
        )
    }

    /**
     * 处理防沉迷策略提醒。
     *
     * @param code 策略码
     * @param extra 提醒参数
     * @param title [HealthReminderDialog] 标题
     * @param description [HealthReminderDialog] 描述内容
     */
    private fun handleRemindType(
        code: Int,
        extra: Map<String, Any>?,
        title: String?,
        description: String?
    ) {
        // Maps a strategy code to a dialog type: 1030 to 1003, 1050 to 1001, and anything else,
        // 1095 here, to 1004.
        val type = when (code) {
            1030 -> 1003
            1050 -> 1001
            else -> 1004
        }
        val buttonText: String
        // 1095 is not dispatched to callbacks; the other codes are dispatched before the dialog is
        // shown.
        if (code == 1095) {
            buttonText = "进入游戏"
        } else {
            dispatchComplianceMessage(code, extra)
            buttonText = "退出游戏"
        }
        // Choosing the callback has a side effect: for codes other than 1095 canPlay becomes false
        // here, while for 1095 canPlay only becomes true when the player presses enter.
        val reminderCallback: HealthReminderCallback? = if (code == 1095) {
            object : HealthReminderCallback {
                override fun enterGame() {
                    canPlay = true
                    noticeGamePlayable()
                }
            }
        } else {
            canPlay = false
            null
        }
        showReminderDialog(type, title, description, "", buttonText, reminderCallback)
        // Runs after the dialog so the success toast also shows on the reminder path.
        checkRealNameTips()
    }

    /**
     * Consumes the flag, so 500 is dispatched and timing starts at most once for each time
     * handleLoginSuccess sets it.
     */
    internal fun noticeGamePlayable() {
        if (noticeGameCanPlay) {
            dispatchComplianceMessage(500)
            sendDurationExtra()
            enterGame()
            noticeGameCanPlay = false
        }
    }

    /**
     * Attaches the game user id and the play-log session id to app duration logging;
     * fetchUserAntiConfig regenerates that session id on every bind.
     */
    private fun sendDurationExtra() {
        openLogService.setExtraAppDurationParams(
            mapOf(
                "anti_addict_user_identifier" to userId,
                "anti_addict_session_id" to PlayLogModel.sessionId
            )
        )
    }

    /**
     * Besides clearing the user and stopping timing, unregistering the lifecycle callback also
     * stops the test label from following pause and resume.
     */
    private fun unbindUserWithoutNotification() {
        UserModel.unbindUser()
        TimingModel.unbind()
        canPlay = false
        TapActivityLifecycleTracker.unregisterActivityLifecycleCallbacks(appLifecycleCallback)
    }

    /**
     * 解除玩家绑定，同时也会解除掉定时器
     */
    fun unbindUser() {
        notifyMessageInternal(1000)
        UserModel.currentUser?.userId?.let {
            TapComplianceSettings.clearLegacyCachedToken(it)
        }
        unbindUserWithoutNotification()
    }

    /**
     * The reverse order of unbindUser: state is cleared before 1001 is sent, and no cached token
     * is removed.
     */
    fun switchAccount() {
        unbindUserWithoutNotification()
        notifyMessageInternal(1001)
    }

    /**
     * Duplicate registrations are ignored.
     */
    @Synchronized
    fun registerComplianceCallback(callback: TapTapComplianceCallback) {
        if (!complianceCallbacks.contains(callback)) complianceCallbacks.add(callback)
    }

    fun unregisterComplianceCallback(callback: TapTapComplianceCallback) {
        complianceCallbacks.remove(callback)
    }

    /**
     * This overload shows or hides the label at once; the one below only sets the flag, and the
     * label then appears on a later resume only if the lifecycle callback is registered.
     */
    fun setTestEnvironment(activity: Activity, isTestEnvironment: Boolean) {
        testEnvironment = isTestEnvironment
        if (isTestEnvironment) enterTestEnvironment(activity) else exitTestEnvironment()
    }

    fun setTestEnvironment(isTestEnvironment: Boolean) {
        testEnvironment = isTestEnvironment
    }

    /**
     * Acts only when no label is attached or pending.
     */
    private fun enterTestEnvironment(activity: Activity?) {
        if (activity != null && attachState < 0) {
            showTestEnvironmentTips(activity)
            TapActivityLifecycleTracker.registerActivityLifecycleCallbacks(appLifecycleCallback)
        }
    }

    /**
     * Acts only when a label is attached. Unregistering here also removes the background and
     * foreground timing hooks until notifyMessageInternal registers them again while canPlay is
     * true.
     */
    private fun exitTestEnvironment() {
        val activity = currentActivity?.get()
        if (activity != null) {
            TapActivityLifecycleTracker.unregisterActivityLifecycleCallbacks(appLifecycleCallback)
            hideTestEnvironmentTips(activity)
        }
    }

}
