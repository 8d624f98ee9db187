package com.taptap.sdk.compilance.internal

import com.taptap.sdk.compilance.internal.TapComplianceLoggerKt.logInfo
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.kit.internal.openlog.ITapOpenlog
import com.taptap.sdk.kit.internal.service.KitService
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

internal object ComplianceTracker : KoinComponent {

  private val kitService: KitService by inject()

  /**
   * Resolved on first report, not at object creation. When obtainOpenlog returns null, every event
   * is only written to the local log and never reported.
   */
  private val loggerHelper: ITapOpenlog? by lazy {
    kitService.obtainOpenlog("TapCompliance", "4.4.1")
  }

  private fun reportBizLog(action: String, params: Map<String, String> = emptyMap()) {
    logInfo("reportBizLog: action=$action, params=$params")
    loggerHelper?.reportBusinessLog(action, params)
  }

  /**
   * Track a function start event.
   *
   * Reports the action "start" with func_name, session_id and the given params
   * encoded as JSON under "args".
   */
  internal fun trackStart(funcName: String, sessionId: String, params: Map<String, String> = emptyMap()) {
    val logParams = mutableMapOf<String, String>(
      "func_name" to funcName,
      "session_id" to sessionId
    )
    // Caller params go in after the fixed keys, so a params entry named func_name or session_id
    // replaces the value passed in.
    logParams.putAll(params)
    // When encoding returns null, the event is still reported, with this fixed text as args in
    // place of the JSON.
    val args = TapJson.encodeToString(obj = logParams) ?: "json convert error"
    reportBizLog("start", mapOf("args" to args))
  }

  /**
   * Track a function success event.
   *
   * Reports the action "success" with func_name, session_id and the given params
   * encoded as JSON under "args".
   */
  internal fun trackSuccess(funcName: String, sessionId: String, params: Map<String, String> = emptyMap()) {
    val logParams = mutableMapOf<String, String>(
      "func_name" to funcName,
      "session_id" to sessionId
    )
    logParams.putAll(params)
    val args = TapJson.encodeToString(obj = logParams) ?: "json convert error"
    reportBizLog("success", mapOf("args" to args))
  }

  /**
   * Track a function failure event.
   *
   * Reports the action "fail" with func_name, session_id, the given params and,
   * when present, error_code and error_msg encoded as JSON under "args".
   */
  internal fun trackFail(
    funcName: String,
    sessionId: String,
    params: Map<String, String> = emptyMap(),
    errorCode: Int? = null,
    errorMsg: String? = null
  ) {
    val logParams = mutableMapOf<String, String>(
      "func_name" to funcName,
      "session_id" to sessionId
    )
    logParams.putAll(params)
    // These go in after params, so a caller key named error_code or error_msg is replaced. A null
    // code or message leaves any such caller key in place.
    errorCode?.let { logParams["error_code"] = it.toString() }
    errorMsg?.let { logParams["error_msg"] = it }
    val args = TapJson.encodeToString(obj = logParams) ?: "json convert error"
    reportBizLog("fail", mapOf("args" to args))
  }

  /**
   * Track a function user cancel event.
   *
   * Reports the action "cancel" with func_name, session_id and the given params
   * encoded as JSON under "args".
   */
  internal fun trackCancel(funcName: String, sessionId: String, params: Map<String, String> = emptyMap()) {
    val logParams = mutableMapOf<String, String>(
      "func_name" to funcName,
      "session_id" to sessionId
    )
    logParams.putAll(params)
    val args = TapJson.encodeToString(obj = logParams) ?: "json convert error"
    reportBizLog("cancel", mapOf("args" to args))
  }

  internal fun trackInit() {
    // Init carries no session_id, only func_name.
    val logParams = mutableMapOf<String, String>("func_name" to "init")
    val args = TapJson.encodeToString(obj = logParams) ?: "json convert error"
    reportBizLog("init", mapOf("args" to args))
  }
}
