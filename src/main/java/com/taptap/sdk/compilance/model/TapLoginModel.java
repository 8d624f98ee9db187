/*
 * Acts as a singleton Koin component that lazily looks up the LoginService and uses it for
 * compliance-related login checks. The requested or required scope depends on
 * TapComplianceInternal.getWithUserAgeInfo(). When it is true the scope is "compliance"; otherwise
 * it is "compliance_basic", and a token with either scope is accepted.
 */
package com.taptap.sdk.compilance.model;

import android.app.Activity;

import com.taptap.sdk.compilance.internal.TapComplianceInternal;
import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.login.AccessToken;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.api.LoginService;

import java.util.Set;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

import org.koin.core.Koin;
import org.koin.core.component.KoinComponent;
import org.koin.core.component.KoinScopeComponent;
import org.koin.core.qualifier.Qualifier;
import org.koin.mp.KoinPlatform;
import org.koin.mp.KoinPlatformTools;
import org.json.JSONException;

public final class TapLoginModel implements KoinComponent {
    public static final TapLoginModel INSTANCE = new TapLoginModel();
    /**
     * Built in the static initializer but resolved only on the first getTapTapLoginService call.
     * INSTANCE must be declared above this line, or the provider would capture a null component.
     */
    private static final Lazy tapTapLoginServiceLazy = LazyKt.lazy(KoinPlatformTools.INSTANCE.defaultLazyMode(), new LoginServiceProvider(INSTANCE, null, null));

    // Lazily resolves the login service from the component's dependency scope.
    private static final class LoginServiceProvider extends Lambda implements Function0 {
        private final KoinComponent component;
        private final Qualifier qualifier;
        private final Function0 parameters;

        LoginServiceProvider(KoinComponent component, Qualifier qualifier, Function0 parameters) {
            super(0);
            this.component = component;
            this.qualifier = qualifier;
            this.parameters = parameters;
        }

        @Override
        public final Object invoke() {
            // Resolves from the component's own scope when it is a KoinScopeComponent and from the
            // root scope otherwise. Here the qualifier and parameters are both null.
            return (component instanceof KoinScopeComponent ? ((KoinScopeComponent) component).getScope() : component.getKoin().getScopeRegistry().getRootScope())
                    .get(Reflection.getOrCreateKotlinClass(LoginService.class), qualifier, parameters);
        }
    }

    private final LoginService getTapTapLoginService() {
        return (LoginService) tapTapLoginServiceLazy.getValue();
    }

    @Override
    public final Koin getKoin() {
        // Uses the global Koin instance, so Koin has to be started before the login service is
        // first resolved.
        return KoinPlatform.INSTANCE.getKoin();
    }

    private TapLoginModel() {}

    public final void getTapIdentifyToken(Activity activity, TapTapCallback<AccessToken> tapTapCallback) throws JSONException {
        // Requests a single scope, chosen by the same flag that checkAccessTokenLocally later
        // tests against.
        String[] scopes = {TapComplianceInternal.INSTANCE.getWithUserAgeInfo() ? "compliance" : "compliance_basic"};
        getTapTapLoginService().authWithScopeInternal(activity, scopes, false, tapTapCallback);
    }

    public final boolean isTapLoggedIn() {
        TapTapAccount currentTapAccount = getTapTapLoginService().getCurrentTapAccount();
        // True only when a current account exists and has a token; the token's scopes are not
        // checked here.
        return ((currentTapAccount == null ? null : currentTapAccount.getAccessToken()) != null);
    }

    public final boolean checkAccessTokenLocally(AccessToken accessToken) {
        // A null argument falls back to the current account's token, and stays null if there is no
        // account.
        if (accessToken == null) {
            TapTapAccount currentTapAccount = getTapTapLoginService().getCurrentTapAccount();
            if (currentTapAccount != null) {
                accessToken = currentTapAccount.getAccessToken();
            } else {
                accessToken = null;
            }
        }
        boolean withUserAgeInfo = TapComplianceInternal.INSTANCE.getWithUserAgeInfo();
        if (accessToken != null) {
            Set<String> scopes = accessToken.getScopes();
            if (scopes != null) {
                // With the flag on, only "compliance" is accepted. A token scoped
                // {"compliance_basic"} passes when the flag is off but fails when it is on.
                if (withUserAgeInfo) {
                    return scopes.contains("compliance");
                }
                return scopes.contains("compliance") || scopes.contains("compliance_basic");
            }
        }
        // Reached when there is no token or the token has null scopes.
        return false;
    }
}
