// Stand-in for the real-name and anti-addiction web service: a local JDK HTTP server on 127.0.0.1.
package stubserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.time.DayOfWeek
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.Period
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Real-name and anti-addiction server. Hosts and tests change its public members directly;
 * birth dates are `yyyyMMdd`, all dates and times use [nowMillis] in the JVM default time zone.
 */
class ComplianceStubServer {
    /** A signed-in account: its MAC key and birth date. */
    data class Account(val macKey: String, val birthDate: String)

    private class Issued(val birth: LocalDate, val user: Pair<String, String>)
    private class Fault(val status: Int, val error: String, msg: String) : Exception(msg)

    /** The server clock in epoch millis; null follows the system clock. */
    @Volatile var nowMillis: Long? = null
    /** Extra holidays (yyyy-MM-dd) on which minors may play, besides Fridays, Saturdays and Sundays. */
    val holidays: MutableList<String> = CopyOnWriteArrayList()
    /** The game's minimum age; younger users get content_rating_check.allow = false. */
    @Volatile var minimumAge: Int = 0
    /** ID numbers the manual check answers with "waiting". */
    val reviewIds: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** Signed-in accounts by kid. */
    val accounts: MutableMap<String, Account> = ConcurrentHashMap()
    /** Verifications held per (clientId, userId): the birth date. */
    val verifiedUsers: MutableMap<Pair<String, String>, String> = ConcurrentHashMap()
    /** Legacy v1 tokens the upgrade endpoint knows: the birth date. */
    val legacyTokens: MutableMap<String, String> = ConcurrentHashMap()
    /** When true every request fails with 500 `server_error`. */
    @Volatile var failAll: Boolean = false
    /** Paths (such as `/anti-addiction/v1/heartbeat`) whose requests fail as under [failAll]. */
    val failPaths: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** `anti_addiction.policy_active`. */
    @Volatile var policyActive: String = "time_range"
    /** When false, get-config-by-token leaves out `real_name`. */
    @Volatile var sendRealName: Boolean = true
    /** `anti_addiction.policy_model`: "server" or "local". */
    @Volatile var policyModel: String = "server"
    /** `anti_addiction.policy_heartbeat_interval` in seconds. */
    @Volatile var heartbeatInterval: Int = 120
    /** Every request received, as "METHOD /path?query". */
    val requests: MutableList<String> = CopyOnWriteArrayList()

    private val tokens = ConcurrentHashMap<String, Issued>()
    private val userTokens = ConcurrentHashMap<Pair<String, String>, String>()
    /** (clientId, userId) whose manual submission was held for review. */
    private val reviewUsers: MutableSet<Pair<String, String>> = ConcurrentHashMap.newKeySet()
    private val monthTotals = ConcurrentHashMap<String, Long>()
    private var server: HttpServer? = null

    /** `http://127.0.0.1:<port>` once started. */
    val baseUrl: String get() = "http://127.0.0.1:${server!!.address.port}"

    /** Binds 127.0.0.1 on a free port and starts serving. */
    fun start(): ComplianceStubServer = apply {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { handle(it) }
            start()
        }
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** Makes [token] unknown, so it is answered with `token_expired`. */
    fun expire(token: String) {
        tokens.remove(token)
    }

    fun expireAllTokens() = tokens.clear()

    /** What (clientId, userId) paid this month by the server clock, in fen. */
    fun monthTotal(clientId: String, userId: String): Long = monthTotals[monthKey(clientId to userId)] ?: 0L

    private fun now() = nowMillis ?: System.currentTimeMillis()
    private fun dateTime(): LocalDateTime = Instant.ofEpochMilli(now()).atZone(ZoneId.systemDefault()).toLocalDateTime()
    private fun today(): LocalDate = dateTime().toLocalDate()
    private fun monthKey(user: Pair<String, String>) = "$user ${today().toString().take(7)}"
    private fun age(birth: LocalDate) = Period.between(birth, today()).years
    private fun parseBirth(s: String): LocalDate? =
        runCatching { LocalDate.parse(s, birthFormat) }.getOrNull()?.takeIf { !it.isAfter(today()) }

    private fun handle(ex: HttpExchange) {
        val uri = ex.requestURI
        requests += "${ex.requestMethod} ${uri.rawPath}${uri.rawQuery?.let { "?$it" } ?: ""}"
        val (status, data) = try {
            if (failAll || uri.path in failPaths) throw Fault(500, "server_error", "服务器内部错误")
            200 to route(ex)
        } catch (f: Fault) {
            f.status to buildJsonObject { put("code", f.status); put("error", f.error); put("msg", f.message) }
        } catch (e: Exception) {
            400 to buildJsonObject { put("code", 400); put("error", "bad_request"); put("msg", e.toString()) }
        }
        val body = buildJsonObject {
            put("success", status == 200); put("now", now() / 1000); put("data", data)
        }.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    private fun route(ex: HttpExchange): JsonObject {
        val h = ex.requestHeaders
        val user = h.getFirst("X-Tap-Client-Id").orEmpty() to h.getFirst("X-Tap-Game-User-Id").orEmpty()
        val body by lazy {
            ex.requestBody.readBytes().decodeToString().ifBlank { "{}" }.let { Json.parseToJsonElement(it).jsonObject }
        }
        fun issued() = tokens[h.getFirst("X-TAP-Anti-Addiction-Token").orEmpty()]
            ?: throw Fault(401, "token_expired", "登录已过期，请重新认证")
        return when ("${ex.requestMethod} ${ex.requestURI.path}") {
            "GET /real-name/v1/get-global-config" -> realNameConfig()
            "GET /real-name/v1/anti-addiction-token" ->
                verifiedUsers[user]?.let { parseBirth(it) }?.let { verified(user, it, reuse = true) }
                    ?: state(if (user in reviewUsers) "waiting" else "fail")
            "POST /real-name/v1/anti-addiction-token-manual" -> {
                val id = body["idcard"]?.jsonPrimitive?.content.orEmpty().uppercase()
                val birth = checkIdCard(id)
                // Any non-blank name with a well-formed ID number, a matching check digit and a
                // birth date no later than today passes here. The real service checks the name and
                // number against identity records, but this stub never matches the name to the
                // number.
                when {
                    body["name"]?.jsonPrimitive?.content.isNullOrBlank() -> state("fail")
                    id in reviewIds -> state("waiting").also { reviewUsers += user }
                    birth == null -> state("fail")
                    else -> verified(user, birth)
                }
            }
            "GET /real-name/v1/anti-addiction-token-taptap" -> verified(user, checkMac(ex, user.first))
            "POST /real-name/v1/anti-addiction-token-upgrade" -> {
                val v1 = body["anti_addiction_token_v1"]?.jsonPrimitive?.content.orEmpty()
                val birth = legacyTokens.remove(v1)?.let { parseBirth(it) }
                    ?: throw Fault(400, "invalid_token", "未知的旧版令牌")
                verified(user, birth)
            }
            "GET /anti-addiction/v1/get-config-by-token" -> userConfig(issued())
            "POST /anti-addiction/v1/heartbeat" -> heartbeat(issued())
            "GET /anti-addiction/v1/payable" -> {
                val amount = amountQuery.find(ex.requestURI.rawQuery.orEmpty())?.groupValues?.get(1)?.toLong()
                payable(issued(), amount ?: throw Fault(400, "bad_request", "缺少 amount"))
            }
            "POST /anti-addiction/v1/payment-submit" -> {
                val t = issued()
                val amount = body["amount"]?.jsonPrimitive?.long ?: throw Fault(400, "bad_request", "缺少 amount")
                val total = monthTotals.merge(monthKey(t.user), amount, Long::plus)!!
                buildJsonObject { put("amount", amount); put("month_total", total) }
            }
            else -> throw Fault(404, "not_found", "未知接口 ${ex.requestURI.path}")
        }
    }

    private fun state(s: String) = buildJsonObject { put("identify_state", s); put("anti_addiction_token", "") }

    /** Records [user]'s verification; answers pass with a new token, or its live one when [reuse]. */
    private fun verified(user: Pair<String, String>, birth: LocalDate, reuse: Boolean = false): JsonObject {
        verifiedUsers[user] = birth.format(birthFormat)
        val token = userTokens[user]?.takeIf { reuse && tokens[it]?.birth == birth }
            ?: "aat-${UUID.randomUUID()}".also {
                tokens[it] = Issued(birth, user)
                userTokens[user] = it
            }
        return buildJsonObject {
            put("identify_state", "pass"); put("anti_addiction_token", token); put("age_limit", ageLimit(age(birth)))
        }
    }

    /** The birth date of a valid 18-character mainland ID number (MOD 11-2 check digit), else null. */
    private fun checkIdCard(id: String): LocalDate? {
        if (!idPattern.matches(id)) return null
        val sum = (0 until 17).sumOf { (id[it] - '0') * idWeights[it] }
        if ("10X98765432"[sum % 11] != id[17]) return null
        return parseBirth(id.substring(6, 14))
    }

    /** Checks the MAC Authorization header; returns the account's birth date. */
    private fun checkMac(ex: HttpExchange, clientId: String): LocalDate {
        val h = ex.requestHeaders
        val f = macField.findAll(h.getFirst("Authorization").orEmpty()).associate { it.groupValues[1] to it.groupValues[2] }
        val (kid, nonce, mac) = listOf(f["id"], f["nonce"], f["mac"])
        val ts = f["ts"]?.toLongOrNull()
        if (kid == null || ts == null || nonce == null || mac == null) throw Fault(401, "invalid_client", "缺少签名")
        if (Math.abs(ts - now() / 1000) > 300) throw Fault(400, "invalid_time", "请求时间与服务器相差过大")
        val account = accounts[kid] ?: throw Fault(401, "invalid_client", "未知账号")
        val host = h.getFirst("X-Forwarded-Host") ?: h.getFirst("Host").orEmpty().substringBefore(':')
        val uri = ex.requestURI
        val paths = listOf(uri.rawPath + (uri.rawQuery?.let { "?$it" } ?: ""), "${uri.rawPath}?client_id=$clientId")
        val hmac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(account.macKey.toByteArray(), "HmacSHA1")) }
        val ok = paths.any { path ->
            val text = "$ts\n$nonce\n${ex.requestMethod}\n$path\n$host\n443\n\n"
            MessageDigest.isEqual(Base64.getEncoder().encode(hmac.doFinal(text.toByteArray())), mac.toByteArray())
        }
        if (!ok) throw Fault(403, "forbidden", "签名校验失败")
        return parseBirth(account.birthDate) ?: throw Fault(403, "forbidden", "账号未实名")
    }

    private fun isPlayDay(d: LocalDate) = d.dayOfWeek in weekend || d.toString() in holidays

    private fun userConfig(t: Issued): JsonObject {
        val age = age(t.birth)
        val start = today()
        val days = (0..30L).map { start.plusDays(it) }.filter { it.dayOfWeek in weekend }.map { it.toString() }
        return buildJsonObject {
            if (sendRealName) putJsonObject("real_name") { put("age_limit", ageLimit(age)); put("is_adult", age >= 18) }
            putJsonObject("anti_addiction") {
                put("policy_active", policyActive); put("policy_model", policyModel)
                put("policy_heartbeat_interval", heartbeatInterval)
            }
            putJsonObject("content_rating_check") { put("allow", age >= minimumAge) }
            putJsonObject("local") {
                putJsonObject("time_range") {
                    put("time_start", "20:00"); put("time_end", "21:00")
                    putJsonObject("text") {
                        putJsonObject("allow") { put("title", TITLE); put("description", ALLOW_DESC) }
                        putJsonObject("reject") { put("title", TITLE); put("description", REJECT_DESC) }
                    }
                    putJsonArray("holidays") { (holidays + days).distinct().sorted().forEach { add(it) } }
                }
            }
        }
    }

    private fun heartbeat(t: Issued): JsonObject {
        val now = dateTime()
        val end = now.toLocalDate().atTime(WINDOW_END)
        val remain = when {
            age(t.birth) >= 18 -> 9999
            isPlayDay(now.toLocalDate()) && !now.toLocalTime().isBefore(WINDOW_START) && now.isBefore(end) ->
                Duration.between(now, end).seconds.toInt()
            else -> 0
        }
        return buildJsonObject {
            put("remain_time", remain); put("title", TITLE)
            put("description", if (remain > 0) ALLOW_DESC.replace(REMAINING_MARK, "${(remain + 59) / 60}") else REJECT_DESC)
        }
    }

    private fun payable(t: Issued, amount: Long): JsonObject {
        val age = age(t.birth)
        val paid = monthTotals[monthKey(t.user)] ?: 0L
        val (group, single, month) = if (age < 16) Triple("8 周岁以上未满 16 周岁", 5000L, 20000L)
        else Triple("16 周岁以上未满 18 周岁", 10000L, 40000L)
        val refusal = when {
            age >= 18 -> null
            age < 8 -> "根据国家相关规定，未满 8 周岁的用户不能充值。"
            amount > single -> "${group}的用户单次充值不得超过 ${single / 100} 元。"
            paid + amount > month -> "${group}的用户每月充值累计不得超过 ${month / 100} 元。"
            else -> null
        }
        return buildJsonObject {
            put("status", refusal == null)
            put("title", if (refusal == null) "" else "充值受限")
            put("description", refusal.orEmpty())
        }
    }

    private fun realNameConfig() = buildJsonObject {
        put("manual_auth_enable", true)
        putJsonObject("real_name_text") {
            text("tap_auth", "实名认证", "<p>根据国家规定，游戏用户需完成实名认证。</p><p>可使用已登录账号的实名信息快速认证。</p>", "快速认证", "手动输入")
            text("manual_auth", "实名认证", "<p>请填写真实姓名和身份证号码。</p><p>信息仅用于身份核验。</p>", "提交", "返回")
            text("auth_failed", "认证未通过", "<p>身份信息未通过核验，请检查后重新填写。</p>", "重新填写", "退出游戏")
            text("auth_waiting", "认证审核中", "<p>实名信息已提交，正在审核，请稍后再试。</p>", "我知道了", "退出游戏")
        }
    }

    private fun JsonObjectBuilder.text(key: String, title: String, desc: String, pos: String, neg: String) =
        putJsonObject(key) {
            put("title", title); put("description", desc)
            put("positive_button_text", pos); put("negative_button_text", neg)
        }

    private companion object {
        val birthFormat: DateTimeFormatter =
            DateTimeFormatter.ofPattern("uuuuMMdd").withResolverStyle(ResolverStyle.STRICT)
        val idPattern = Regex("\\d{17}[\\dX]")
        val idWeights = intArrayOf(7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2)
        val amountQuery = Regex("(?:^|&)amount=(\\d+)")
        val macField = Regex("(\\w+)=\"([^\"]*)\"")
        val weekend = setOf(DayOfWeek.FRIDAY, DayOfWeek.SATURDAY, DayOfWeek.SUNDAY)
        val WINDOW_START: LocalTime = LocalTime.of(20, 0)
        val WINDOW_END: LocalTime = LocalTime.of(21, 0)
        const val TITLE = "健康游戏提示"
        const val REMAINING_MARK = "# \${remaining} #"
        const val ALLOW_DESC = "你今日剩余游戏时长 ${REMAINING_MARK}分钟，请合理安排游戏时间。"
        const val REJECT_DESC = "未成年人仅可在周五、周六、周日和法定节假日 20:00-21:00 游戏，当前时段无法进入游戏。"

        fun ageLimit(age: Int) = when {
            age < 8 -> 0
            age < 16 -> 8
            age < 18 -> 16
            else -> 18
        }
    }
}
