// Stand-in for the maker's HTTP client: a builder-made client whose requests run on java.net.http.HttpClient.
package com.taptap.sdk.kit.internal.http

import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpBackoffHandler
import com.taptap.sdk.kit.internal.identifier.TapIdentifierUtil
import com.taptap.sdk.kit.internal.service.KitService
import org.json.JSONObject
import org.koin.mp.KoinPlatform
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

/**
 * Sends requests to `https://<domain><path>`, or to `<tap.http.baseUrl><path>` with
 * `X-Forwarded-Host: <domain>` when that system property is set.
 */
class TapHttp private constructor(
    private val name: String,
    private val version: String,
    private val authorization: Boolean,
    private val domain: String,
    connectTimeout: Long,
    private val requestTimeout: Long,
) {
    private val client: HttpClient = HttpClient.newBuilder()
        .version(HttpClient.Version.HTTP_1_1)
        .connectTimeout(Duration.ofMillis(connectTimeout))
        .build()

    fun get(path: String) = TapHttpRequestParams(this, "GET", path)

    fun postJson(path: String) = TapHttpRequestParams(this, "POST", path)

    /** Sends [params] and blocks until the answer; returns the HTTP status and body. */
    internal fun execute(params: TapHttpRequestParams): Pair<Int, String> {
        val path = if (params.path.startsWith("/")) params.path else "/" + params.path
        val query = params.queries.entries.joinToString("&") { (k, v) -> encode(k) + "=" + encode(v) }
        val pathWithQuery = if (query.isEmpty()) path else "$path?$query"
        val publicUrl = "https://$domain$pathWithQuery"
        val baseUrl = System.getProperty("tap.http.baseUrl")
        val builder = HttpRequest.newBuilder()
            .uri(java.net.URI.create(if (baseUrl == null) publicUrl else baseUrl.removeSuffix("/") + pathWithQuery))
            .timeout(Duration.ofMillis(requestTimeout))
            .header("X-Tap-Client-Id", TapTapKit.clientId)
            .header("X-Tap-Game-User-Id", TapIdentifierUtil.gameUserId ?: "")
        if (baseUrl != null) builder.header("X-Forwarded-Host", domain)
        params.headers.forEach { (k, v) -> builder.header(k, v) }
        if (authorization && params.headers.keys.none { it.equals("Authorization", true) }) {
            KoinPlatform.getKoinOrNull()?.getOrNull<KitService>()
                ?.obtainAuthorization(publicUrl, params.method)
                ?.let { builder.header("Authorization", it) }
        }
        if (params.method == "POST") {
            builder.header("Content-Type", "application/json; charset=utf-8")
            builder.POST(HttpRequest.BodyPublishers.ofString((params.body ?: JSONObject()).toString()))
        } else {
            builder.GET()
        }
        val response = client.send(builder.build(), HttpResponse.BodyHandlers.ofString())
        TapLogger.logd("TapHttp", "$name/$version ${params.method} $publicUrl -> ${response.statusCode()}")
        return response.statusCode() to response.body()
    }

    private fun encode(s: String) = URLEncoder.encode(s, Charsets.UTF_8)

    companion object {
        fun newBuilder(name: String, version: String) = Builder(name, version)
    }

    class Builder internal constructor(private val name: String, private val version: String) {
        private var authorization = false
        private var connectTimeout = 10_000L
        private var writeTimeout = 10_000L
        private var readTimeout = 10_000L
        private var domain = ""

        /** Signs each request with the signed-in account's Authorization, if any. */
        fun enableAuthorization() = apply { authorization = true }

        fun connectTimeout(ms: Long) = apply { connectTimeout = ms }

        fun writeTimeout(ms: Long) = apply { writeTimeout = ms }

        fun readTimeout(ms: Long) = apply { readTimeout = ms }

        fun domain(host: String) = apply { domain = host }

        /** The JDK client has one timeout per request: it gets the write and read time together. */
        fun build() = TapHttp(name, version, authorization, domain, connectTimeout, writeTimeout + readTimeout)
    }
}

/** One request being assembled: its queries, headers and JSON body. */
class TapHttpRequestParams internal constructor(
    internal val http: TapHttp,
    internal val method: String,
    internal val path: String,
) {
    internal val queries = LinkedHashMap<String, String>()
    internal val headers = LinkedHashMap<String, String>()
    internal var body: JSONObject? = null

    val backoffHandler = TapHttpBackoffHandler()

    fun addQuery(key: String, value: String) = apply { queries[key] = value }

    fun addHeader(key: String, value: String) = apply { headers[key] = value }

    fun addBody(json: JSONObject) = apply { body = json }
}
