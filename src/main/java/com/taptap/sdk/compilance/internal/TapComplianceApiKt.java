package com.taptap.sdk.compilance.internal;

import a.a.i;
import a.d.f;
import a.g.a.a_2;
import a.g.a.b;
import a.g.b.ab;
import a.g.b.o;
import a.i_2;
import a.j_2;
import a.n.k;
import a.o_2;

import android.util.Base64;

import com.taptap.sdk.kit.internal.TapTapKit;
import com.taptap.sdk.kit.internal.http.TapHttp;
import com.taptap.sdk.kit.internal.http.TapTime;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.ExecutorsKt;

public final class TapComplianceApiKt {
    /**
     * All work on this scope runs on one thread named "tap_compliance", so coroutines launched
     * here never run in parallel.
     */
    private static final i_2 complianceScopeLazy = j_2.a(new a_2<CoroutineScope>() {
        @Override // a.g.a.a_2
        public final CoroutineScope invoke() {
            ExecutorService newSingleThreadExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override // java.util.concurrent.ThreadFactory
                public final Thread newThread(Runnable runnable) {
                    return new Thread(runnable, "tap_compliance");
                }
            });
            o.b(newSingleThreadExecutor, "newSingleThreadExecutor \u2026hread(\"tap_compliance\") }");
            return CoroutineScopeKt.CoroutineScope((f) ExecutorsKt.from(newSingleThreadExecutor));
        }
    });
    private static final i_2 netApiLazy = j_2.a(new a_2<TapHttp>() {
        @Override // a.g.a.a_2
        public final TapHttp invoke() {
            // getHost() is read when this block runs, so regionType must already be set by then.
            return TapHttp.Companion.newBuilder("TapCompliance", "4.4.1").enableAuthorization().connectTimeout(10000L).writeTimeout(5000L).readTimeout(5000L).domain(TapComplianceApiKt.getHost()).build();
        }
    });
    private static final String HOST_CN = "service-mainland.example";
    private static final String HOST_RND_CN = "staging-mainland.example";
    private static final String HOST_IO = "service-global.example";
    private static final String HOST_RND_IO = "staging-global.example";

    /**
     * Builds a MAC Authorization header, for example: MAC
     * id="kid",ts="0000001234",nonce="a1b2c",mac="...". Returns null for a malformed URL. An empty
     * host or path throws IllegalArgumentException, which is not caught here.
     */
    public static final String getAuthorization(String urlString, String method, String kid, String macKey) {
        o.c(urlString, "urlString");
        o.c(method, "method");
        o.c(kid, "kid");
        o.c(macKey, "macKey");
        try {
            URL url = new URL(urlString);
            String time = getTime();
            String randomString = getRandomString(5);
            String host = url.getHost();
            o.b(host, "host");
            String path = urlString.substring(k.b(urlString, host, 0, false, 6) + host.length());
            o.b(path, "this as java.lang.String).substring(startIndex)");
            // The port only enters the signed text, not the request.
            String port = k.a(urlString, "https", false, 2) ? "443" : "80";
            if (host.length() == 0 || path.length() == 0) {
                throw new IllegalArgumentException("Cannot parse url " + urlString);
            }
            // The fields are ts, nonce, method, path, host and port, each ending in "\n", plus an
            // empty last field. Any change to their order or separators changes the MAC.
            String signMac = signMac(time + "\n" + randomString + "\n" + method + "\n" + path + "\n" + host + "\n" + port + "\n" + "\n", macKey);
            return "MAC " + i.a(new o_2[]{new o_2("id", kid), new o_2("ts", time), new o_2("nonce", randomString), new o_2("mac", signMac)}, ",", null, null, 0, null, (b) new b<o_2<String, String>, CharSequence>() {
                @Override // a.g.a.b
                public final CharSequence invoke(o_2<String, String> pair) {
                    o.c(pair, "p");
                    return pair.a() + "=\"" + pair.b() + "\"";
                }
            }, 30);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static final CoroutineScope getComplianceScope() {
        return (CoroutineScope) complianceScopeLazy.a();
    }

    /**
     * Region 1 selects the global hosts and any other value selects the mainland hosts. The RND
     * flag switches each to its staging host.
     */
    public static final String getHost() {
        if (TapComplianceInternal.INSTANCE.getRegionType() == 1) {
            return TapTapKit.INSTANCE.isRND() ? HOST_RND_IO : HOST_IO;
        }
        return TapTapKit.INSTANCE.isRND() ? HOST_RND_CN : HOST_CN;
    }

    public static final TapHttp getNetApi() {
        return (TapHttp) netApiLazy.a();
    }

    /**
     * Picks each character from 36 lowercase letters and digits. A length of 0 gives an empty
     * string.
     */
    public static final String getRandomString(int length) {
        Random random = new Random();
        StringBuilder sb = new StringBuilder();
        for (int index = 0; index < length; index++) {
            sb.append("abcdefghijklmnopqrstuvwxyz0123456789".charAt(random.nextInt(36)));
        }
        String result = sb.toString();
        o.b(result, "sb.toString()");
        return result;
    }

    /**
     * Seconds, zero-padded to at least 10 digits. For example, 1234 becomes "0000001234", while
     * longer values are kept whole.
     */
    private static final String getTime() {
        ab stringCompanion = ab.a;
        Locale locale = Locale.US;
        Object[] args = {Long.valueOf(TapTime.INSTANCE.getCurrentTimeInMillis() / 1000)};
        String format = String.format(locale, "%010d", Arrays.copyOf(args, args.length));
        o.b(format, "format(locale, format, *args)");
        return format;
    }

    private static final String signMac(String data, String key) {
        try {
            TapComplianceLoggerKt.logInfo("[mac token]: signature=" + data);
            byte[] bytes = key.getBytes(a.n.b.a_5);
            o.b(bytes, "this as java.lang.String).getBytes(charset)");
            SecretKeySpec secretKeySpec = new SecretKeySpec(bytes, "HmacSHA1");
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(secretKeySpec);
            Charset charset = a.n.b.a_5;
            byte[] bytes2 = data.getBytes(charset);
            o.b(bytes2, "this as java.lang.String).getBytes(charset)");
            // Flag 2 is Base64.NO_WRAP, which keeps the result on one line so it fits inside a
            // header value.
            byte[] encode = Base64.encode(mac.doFinal(bytes2), 2);
            o.b(encode, "signatureBytes");
            return new String(encode, charset);
        } catch (NoSuchAlgorithmException e) {
            // Both failures become unchecked, so callers see no checked exception from signing.
            throw new IllegalStateException(e);
        } catch (InvalidKeyException e) {
            throw new IllegalStateException(e);
        }
    }
}
