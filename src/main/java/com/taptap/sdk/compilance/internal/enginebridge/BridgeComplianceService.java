/*
 * Startup and exit take no callback, so their result codes reach the engine through the callback
 * given to registerComplianceCallback. Payment calls and the three getters answer through the
 * callback passed with each call.
 */
package com.taptap.sdk.compilance.internal.enginebridge;

import android.app.Activity;

import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback;

import org.json.JSONException;

/**
 * Compliance calls a game engine makes through the engine bridge; results come back as JSON.
 */
public interface BridgeComplianceService {
    void exit();

    void registerComplianceCallback(EngineBridgeCallback callback);

    void setTestEnvironment(Activity activity, boolean enable);

    void startup(Activity activity, String userId);

    void checkPaymentLimit(Activity activity, int amount, EngineBridgeCallback callback);

    void submitPayment(int amount, EngineBridgeCallback callback);

    /**
     * The three getters declare JSONException, raised while their answer object is built.
     */
    void getCurrentAccessToken(EngineBridgeCallback callback) throws JSONException;

    void getUserAgeRange(EngineBridgeCallback callback) throws JSONException;

    void getUserRemainTime(EngineBridgeCallback callback) throws JSONException;
}
