/*
 * Exposes the compliance features to the game-engine bridge by passing each call on to
 * TapTapCompliance and reporting results to an EngineBridgeCallback as JSON strings. The
 * compliance-result callback sends a "code" plus an optional "extras" object. The payment calls
 * send "success" 0 on success or -1 on failure, with a "description" on failure. The token,
 * age-range and remaining-time getters build their JSON right away and call back at once. Inside
 * the async callbacks a JSONException is rethrown unchecked through rethrow, because those
 * overrides cannot declare it.
 */
package com.taptap.sdk.compilance.internal.enginebridge;

import android.app.Activity;

import com.taptap.sdk.compilance.TapTapCompliance;
import com.taptap.sdk.compilance.TapTapComplianceCallback;
import com.taptap.sdk.compilance.bean.CheckPaymentResult;
import com.taptap.sdk.compilance.internal.TapComplianceInternal;
import com.taptap.sdk.compilance.internal.TapComplianceLoggerKt;
import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;

import java.util.Map;

import kotlinx.serialization.json.JsonElement;

import org.json.JSONException;
import org.json.JSONObject;

public final class BridgeComplianceServiceImpl implements BridgeComplianceService {

    @Override
    public final void exit() {
        TapComplianceLoggerKt.logInfo("exit from engine bridge");
        TapTapCompliance.exit();
    }

    @Override
    public final void registerComplianceCallback(final EngineBridgeCallback callback) {
        TapComplianceLoggerKt.logInfo("registerComplianceCallback from engine bridge");
        // Each compliance result is turned into JSON and passed to the bridge callback given here,
        // so the engine only ever sees strings.
        TapTapCompliance.registerComplianceCallback(new TapTapComplianceCallback() {
            @Override
            public final void onComplianceResult(int code, Map<String, ? extends Object> map) {
                try {
                    // extras stays null when the map is null, and JSONObject.put with a null value
                    // removes the key. So code 3 with no map gives {"code":3}, and code 3 with
                    // {"a":1} gives {"code":3,"extras":{"a":1}}.
                    JSONObject extras = null;
                    if (map != null) {
                        JSONObject extrasObject = new JSONObject();
                        for (Map.Entry<String, ? extends Object> entry : map.entrySet()) {
                            // Values are copied without conversion, so put can throw JSONException
                            // for a value JSON cannot hold, such as a NaN double.
                            extrasObject.put(entry.getKey(), entry.getValue());
                        }
                        extras = extrasObject;
                    }
                    JSONObject resultObject = new JSONObject();
                    resultObject.put("code", code);
                    resultObject.put("extras", extras);
                    String json = resultObject.toString();
                    TapComplianceLoggerKt.logInfo("engine bridge callback: result=" + json);
                    callback.onResult(json);
                } catch (JSONException e) {
                    // rethrow never returns; the throw keyword only tells the compiler that this
                    // path ends here.
                    throw rethrow(e);
                }
            }
        });
    }

    @Override
    public final void setTestEnvironment(Activity activity, boolean enable) {
        TapTapCompliance.setTestEnvironment(activity, enable);
    }

    @Override
    public final void startup(Activity activity, String userId) {
        TapComplianceLoggerKt.logInfo("startup from engine bridge");
        TapTapCompliance.startup(activity, userId);
    }

    @Override
    public final void checkPaymentLimit(Activity activity, int amount, final EngineBridgeCallback engineBridgeCallback) {
        TapComplianceLoggerKt.logInfo("checkPaymentLimit from engine bridge: amount=" + amount);
        TapTapCompliance.checkPaymentLimit(activity, amount, new TapTapCallback<CheckPaymentResult>() {
            @Override
            public final void onSuccess(CheckPaymentResult checkPaymentResult) {
                try {
                    JSONObject object = new JSONObject();
                    // 0 marks success here and -1 marks failure in onFail, so the engine checks
                    // "success" before reading the other keys.
                    object.put("success", 0);
                    // The boolean status is sent as a number: true becomes 1 and false becomes 0.
                    object.put("status", checkPaymentResult.getStatus() ? 1 : 0);
                    object.put("title", checkPaymentResult.getTitle());
                    object.put("description", checkPaymentResult.getDescription());
                    engineBridgeCallback.onResult(object.toString());
                } catch (JSONException e) {
                    throw rethrow(e);
                }
            }

            @Override
            public final void onCancel() {
                TapTapCallback.DefaultImpls.onCancel(this);
            }

            @Override
            public final void onFail(TapTapException tapTapException) {
                try {
                    JSONObject object = new JSONObject();
                    object.put("success", -1);
                    // A null exception message removes the key, leaving only {"success":-1}.
                    object.put("description", tapTapException.getMessage());
                    engineBridgeCallback.onResult(object.toString());
                } catch (JSONException e) {
                    throw rethrow(e);
                }
            }
        });
    }

    @Override
    public final void submitPayment(int amount, final EngineBridgeCallback engineBridgeCallback) {
        TapComplianceLoggerKt.logInfo("submitPayment from engine bridge: amount=" + amount);
        TapTapCompliance.submitPayment(amount, new TapTapCallback<JsonElement>() {
            @Override
            public final void onSuccess(JsonElement jsonElement) {
                try {
                    JSONObject object = new JSONObject();
                    // The JsonElement from the service is ignored, so the engine receives only
                    // {"success":0}.
                    object.put("success", 0);
                    engineBridgeCallback.onResult(object.toString());
                } catch (JSONException e) {
                    throw rethrow(e);
                }
            }

            @Override
            public final void onCancel() {
                TapTapCallback.DefaultImpls.onCancel(this);
            }

            @Override
            public final void onFail(TapTapException tapTapException) {
                try {
                    JSONObject object = new JSONObject();
                    object.put("success", -1);
                    object.put("description", tapTapException.getMessage());
                    engineBridgeCallback.onResult(object.toString());
                } catch (JSONException e) {
                    throw rethrow(e);
                }
            }
        });
    }

    @Override
    public final void getCurrentAccessToken(EngineBridgeCallback engineBridgeCallback) throws JSONException {
        TapComplianceLoggerKt.logInfo("getCurrentAccessToken from engine bridge");
        JSONObject object = new JSONObject();
        // A null token drops the key, so the engine then receives "{}".
        object.put("token", TapTapCompliance.getCurrentAccessToken());
        engineBridgeCallback.onResult(object.toString());
    }

    @Override
    public final void getUserAgeRange(EngineBridgeCallback engineBridgeCallback) throws JSONException {
        JSONObject object = new JSONObject();
        // Reads the range through the internal singleton, not the public facade, and unlike the
        // other getters it logs nothing.
        object.put("ageRange", TapComplianceInternal.INSTANCE.getUserAgeRange());
        engineBridgeCallback.onResult(object.toString());
    }

    @Override
    public final void getUserRemainTime(EngineBridgeCallback engineBridgeCallback) throws JSONException {
        TapComplianceLoggerKt.logInfo("getUserRemainTime from engine bridge");
        JSONObject object = new JSONObject();
        object.put("remainTime", TapTapCompliance.getRemainingTime());
        engineBridgeCallback.onResult(object.toString());
    }

    // Rethrows a checked exception unchanged from callbacks that cannot declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // At each call site T is inferred as RuntimeException, so callers need no throws clause.
        // The cast is erased at runtime, so the original checked exception is thrown unchanged.
        throw (T) thrown;
    }
}
