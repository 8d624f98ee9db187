package com.taptap.sdk.compilance.model;

import a.g.b.p;
import a.g.b.z;
import a.i_2;
import a.j_2;

import android.app.Activity;

import com.taptap.sdk.compilance.internal.TapComplianceInternal;
import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.login.AccessToken;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.api.LoginService;

import java.util.Set;

import org.b.a.a.a_2;
import org.b.c.b;
import org.json.JSONException;

/**
 * Singleton around the login service that requests and checks tokens carrying the compliance
 * scopes.
 */
public final class TapLoginModel implements a_2 {
    public static final TapLoginModel INSTANCE = new TapLoginModel();
    /**
     * Created once when the class loads. The service is looked up with no qualifier and no
     * parameters.
     */
    private static final i_2 tapTapLoginService$delegate = j_2.a(b.b(), new LoginServiceProvider(INSTANCE, null, null));

    // Lazily resolves the login service from the component's dependency scope.
    private static final class LoginServiceProvider extends p implements a.g.a.a_2 {
        private final a_2 component;
        private final org.b.a.i.a_2 qualifier;
        private final a.g.a.a_2 parameters;

        LoginServiceProvider(a_2 component, org.b.a.i.a_2 qualifier, a.g.a.a_2 parameters) {
            super(0);
            this.component = component;
            this.qualifier = qualifier;
            this.parameters = parameters;
        }

        @Override
        public final Object invoke() {
            return (component instanceof org.b.a.a.b ? ((org.b.a.a.b) component).a() : component.getKoin$70f26cee().a().a())
                    .a(z.b(LoginService.class), qualifier, parameters);
        }
    }

    private final LoginService getTapTapLoginService() {
        return (LoginService) tapTapLoginService$delegate.a();
    }

    @Override
    public final android.support.coordinatorlayout.R getKoin$70f26cee() {
        return a_2.a_3.a();
    }

    private TapLoginModel() {}

    public final void getTapIdentifyToken(Activity activity, TapTapCallback<AccessToken> tapTapCallback) throws JSONException {
        String[] strArr = new String[1];
        // The requested scope must match what checkAccessTokenLocally accepts. "compliance" is
        // used when age info is required, otherwise "compliance_basic".
        strArr[0] = TapComplianceInternal.INSTANCE.getWithUserAgeInfo() ? "compliance" : "compliance_basic";
        getTapTapLoginService().authWithScopeInternal(activity, strArr, false, tapTapCallback);
    }

    public final boolean isTapLoggedIn() {
        TapTapAccount currentTapAccount = getTapTapLoginService().getCurrentTapAccount();
        // Counts as logged in only when an account exists and that account holds an access token.
        return ((currentTapAccount == null ? null : currentTapAccount.getAccessToken()) != null);
    }

    public final boolean checkAccessTokenLocally(AccessToken accessToken) {
        // A null argument falls back to the current account's token. With no account, the method
        // returns false.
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
                // With age info required, only the full "compliance" scope is valid. Otherwise
                // either scope is. Null scopes return false.
                if (withUserAgeInfo) {
                    return scopes.contains("compliance");
                }
                return scopes.contains("compliance") || scopes.contains("compliance_basic");
            }
        }
        return false;
    }
}
