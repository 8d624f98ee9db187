/*
 * Implements the kit service by forwarding every call to the login, gid or open-log service passed
 * to the constructor, or to shared singletons for identifiers, in-memory data, the user agent and
 * the language. It keeps no state besides those three injected services.
 */
package com.taptap.sdk.login.internal.service;

import com.taptap.sdk.gid.api.GidService;
import com.taptap.sdk.kit.internal.identifier.TapIdentifierUtil;
import com.taptap.sdk.kit.internal.openlog.ITapOpenlog;
import com.taptap.sdk.kit.internal.service.KitService;
import com.taptap.sdk.kit.internal.store.TapDataMemoryStorage;
import com.taptap.sdk.kit.internal.utils.PlatformXUA;
import com.taptap.sdk.kit.internal.utils.localize.TapLocalizeUtil;
import com.taptap.sdk.login.api.LoginService;
import com.taptap.sdk.openlog.api.OpenLogService;

public final class KitServiceImpl implements KitService {
    private final GidService gidService;
    private final LoginService loginService;
    private final OpenLogService openLogService;

    public KitServiceImpl(LoginService loginService, GidService gidService, OpenLogService openLogService) {
        this.loginService = loginService;
        this.gidService = gidService;
        this.openLogService = openLogService;
    }

    @Override
    public final String getGid() {
        return this.gidService.getGid();
    }

    @Override
    public final void setOpenId(String openId) {
        // The open id is stored first. A null or empty id then ends the open-log session, and any
        // other value starts one for that id; for example, setOpenId("") logs out.
        TapIdentifierUtil.INSTANCE.setOpenId(openId);
        if (openId == null || openId.length() == 0) {
            this.openLogService.logout();
        } else {
            this.openLogService.login(openId);
        }
    }

    @Override
    public final void dataMemoryPut(String key, String value) {
        // The key must not be null, since length() is called on it. An empty key is ignored
        // without any error and nothing is stored.
        if (!(key.length() > 0)) {
            return;
        }
        TapDataMemoryStorage.INSTANCE.put(key, value);
    }

    @Override
    public final void setUserAgent(String key, String value) {
        // The key and value are passed directly to addUAInner without any check here.
        PlatformXUA.addUAInner(key, value);
    }

    @Override
    public final ITapOpenlog obtainOpenlog(String project, String version) {
        return this.openLogService.obtainOpenlog(project, version);
    }

    @Override
    public final String obtainAuthorization(String url, String method) {
        return this.loginService.obtainAuthorization(url, method);
    }

    @Override
    public final void setGameUserId(String userId) {
        TapIdentifierUtil.INSTANCE.setGameUserId(userId);
    }

    @Override
    public final void setPreferredLanguage(String language) {
        TapLocalizeUtil.INSTANCE.setPreferredLanguage(language);
    }

    @Override
    public final String dataMemoryGet(String key) {
        // Unlike dataMemoryPut, the key goes to the storage without checking whether it is empty.
        return TapDataMemoryStorage.INSTANCE.get(key);
    }
}
