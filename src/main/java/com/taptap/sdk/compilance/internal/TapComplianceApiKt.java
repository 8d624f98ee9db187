/*
 * Holds the shared network plumbing for compliance requests: a lazily created coroutine scope on
 * one named background thread, a lazily built HTTP client whose domain depends on region and test
 * environment, and a MAC authorization header builder. getAuthorization parses the URL, takes the
 * current time in seconds and a five-character nonce, and joins them with method, path, host and
 * port into newline-separated text. signMac signs that text with HMAC-SHA1, and the id, timestamp,
 * nonce and signature are then formatted into one header value.
 */
package com.taptap.sdk.compilance.internal;

import android.util.Base64;

import com.taptap.sdk.kit.internal.TapTapKit;
import com.taptap.sdk.kit.internal.http.TapHttp;
import com.taptap.sdk.kit.internal.http.TapTime;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.ExecutorsKt;

public final class TapComplianceApiKt {
    /**
     * The single-thread executor means coroutines in this scope never run in parallel, though they
     * may interleave at suspension points, all on the thread named tap_compliance.
     */
    private static final Lazy complianceScopeLazy = LazyKt.lazy(new Function0<CoroutineScope>() {
        @Override
        public final CoroutineScope invoke() {
            ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override // java.util.concurrent.ThreadFactory
                public final Thread newThread(Runnable runnable) {
                    return new Thread(runnable, "tap_compliance");
                }
            });
            Intrinsics.checkNotNullExpressionValue(executor, "newSingleThreadExecutor \u2026hread(\"tap_compliance\") }");
            return CoroutineScopeKt.CoroutineScope(ExecutorsKt.from(executor));
        }
    });
    /**
     * Built on first use, so the domain returned by getHost is fixed then; a later change of
     * region type does not move the client to another host.
     */
    private static final Lazy netApiLazy = LazyKt.lazy(new Function0<TapHttp>() {
        @Override
        public final TapHttp invoke() {
            return TapHttp.Companion.newBuilder("TapCompliance", "4.4.1").enableAuthorization().connectTimeout(10000L).writeTimeout(5000L).readTimeout(5000L).domain(TapComplianceApiKt.getHost()).build();
        }
    });
    private static final String HOST_CN = "service-mainland.example";
    private static final String HOST_RND_CN = "staging-mainland.example";
    private static final String HOST_IO = "service-global.example";
    private static final String HOST_RND_IO = "staging-global.example";

    public static final String getAuthorization(String urlString, String method, String kid, String macKey) {
        Intrinsics.checkNotNullParameter(urlString, "urlString");
        Intrinsics.checkNotNullParameter(method, "method");
        Intrinsics.checkNotNullParameter(kid, "kid");
        Intrinsics.checkNotNullParameter(macKey, "macKey");
        try {
            // A malformed URL throws here, and the catch below turns that into a null return.
            URL url = new URL(urlString);
            String time = getTime();
            String randomString = getRandomString(5);
            String host = url.getHost();
            Intrinsics.checkNotNullExpressionValue(host, "host");
            String path = urlString.substring(StringsKt.indexOf(urlString, host, 0, false) + host.length());
            Intrinsics.checkNotNullExpressionValue(path, "this as java.lang.String).substring(startIndex)");
            // Port is taken from the scheme prefix alone, 443 for https and 80 otherwise, not from
            // url.getPort().
            String port = StringsKt.startsWith(urlString, "https", false) ? "443" : "80";
            if (host.length() == 0 || path.length() == 0) {
                throw new IllegalArgumentException("Cannot parse url " + urlString);
            }
            // Signed text is ts, nonce, method, path, host and port, then an empty field, each
            // followed by a newline; changing the order or dropping the trailing empty line
            // changes the signature.
            String signature = signMac(time + "\n" + randomString + "\n" + method + "\n" + path + "\n" + host + "\n" + port + "\n" + "\n", macKey);
            // Yields MAC id="…",ts="…",nonce="…",mac="…", with fields joined by commas and no
            // spaces; the limit of -1 means no truncation.
            return "MAC " + ArraysKt.joinToString(new Pair[]{new Pair("id", kid), new Pair("ts", time), new Pair("nonce", randomString), new Pair("mac", signature)}, ",", "", "", -1, "...", (Function1) new Function1<Pair<String, String>, CharSequence>() {
                @Override
                public final CharSequence invoke(Pair<String, String> pair) {
                    Intrinsics.checkNotNullParameter(pair, "p");
                    return pair.getFirst() + "=\"" + pair.getSecond() + "\"";
                }
            });
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static final CoroutineScope getComplianceScope() {
        return (CoroutineScope) complianceScopeLazy.getValue();
    }

    public static final String getHost() {
        // Region type 1 selects HOST_IO or HOST_RND_IO, and any other value selects HOST_CN or
        // HOST_RND_CN; isRND picks the RND variant in each pair.
        if (TapComplianceInternal.INSTANCE.getRegionType() == 1) {
            return TapTapKit.INSTANCE.isRND() ? HOST_RND_IO : HOST_IO;
        }
        return TapTapKit.INSTANCE.isRND() ? HOST_RND_CN : HOST_CN;
    }

    public static final TapHttp getNetApi() {
        return (TapHttp) netApiLazy.getValue();
    }

    public static final String getRandomString(int length) {
        Random random = new Random();
        StringBuilder sb = new StringBuilder();
        // Each character is drawn from 36 lowercase letters and digits, so length 5 allows 36^5 =
        // 60,466,176 strings, and a length of 0 or less gives an empty string.
        for (int index = 0; index < length; index++) {
            sb.append("abcdefghijklmnopqrstuvwxyz0123456789".charAt(random.nextInt(36)));
        }
        String result = sb.toString();
        Intrinsics.checkNotNullExpressionValue(result, "sb.toString()");
        return result;
    }

    private static final String getTime() {
        Locale locale = Locale.US;
        // Whole seconds, zero-padded to ten digits; for example, 1700000000123 ms becomes
        // 1700000000. Locale.US keeps the digits ASCII whatever the device locale.
        String format = String.format(locale, "%010d", TapTime.INSTANCE.getCurrentTimeInMillis() / 1000);
        Intrinsics.checkNotNullExpressionValue(format, "format(locale, format, *args)");
        return format;
    }

    private static final String signMac(String data, String key) {
        try {
            TapComplianceLoggerKt.logInfo("[mac token]: signature=" + data);
            byte[] keyBytes = key.getBytes(Charsets.UTF_8);
            Intrinsics.checkNotNullExpressionValue(keyBytes, "this as java.lang.String).getBytes(charset)");
            // The key spec and the Mac instance must name the same algorithm, or init rejects the
            // key.
            SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "HmacSHA1");
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(secretKeySpec);
            Charset charset = Charsets.UTF_8;
            byte[] dataBytes = data.getBytes(charset);
            Intrinsics.checkNotNullExpressionValue(dataBytes, "this as java.lang.String).getBytes(charset)");
            // NO_WRAP keeps the result on one line so it fits inside a header value.
            byte[] signatureBytes = Base64.encode(mac.doFinal(dataBytes), Base64.NO_WRAP);
            Intrinsics.checkNotNullExpressionValue(signatureBytes, "signatureBytes");
            return new String(signatureBytes, charset);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (InvalidKeyException e) {
            throw new IllegalStateException(e);
        }
    }
}
