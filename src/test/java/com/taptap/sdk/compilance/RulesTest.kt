/*
 * Tests the rule helpers without launching the game: TapComplianceSettings' remaining-time and
 * alert texts, the time-window and holiday checks, the MAC authorization header and PlayLogModel's
 * local play decision. setConfig feeds a JSON config through UserModel's own setter, and at turns
 * a local date and time into epoch millis in the device zone. After each test the user, config,
 * holidays and server clock are reset.
 */
package com.taptap.sdk.compilance

import com.taptap.sdk.compilance.bean.UserAntiConfig
import com.taptap.sdk.compilance.bean.UserInfo
import com.taptap.sdk.compilance.internal.TapComplianceApiKt
import com.taptap.sdk.compilance.internal.TapComplianceSettings
import com.taptap.sdk.compilance.model.PlayLogModel
import com.taptap.sdk.compilance.model.UserModel
import com.taptap.sdk.kit.internal.http.TapTime
import com.taptap.sdk.kit.internal.json.TapJson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val settings = TapComplianceSettings

    /** Applies a local time-range config with [holidays] through the library's own setter. */
    private fun setConfig(start: String, end: String, vararg holidays: String) = UserModel.updateUserAntiConfig(
        TapJson.fromJson<UserAntiConfig>(
            """{"local":{"time_range":{"time_start":"$start","time_end":"$end",
            "holidays":[${holidays.joinToString { "\"$it\"" }}],"text":{"allow":{"title":"可玩",
            "description":"剩余 # ${'$'}{remaining} #分钟"},"reject":{"title":"禁玩","description":"今日不可玩"}}}}}"""
        )!!
    )

    /**
     * Built in the device's zone, so the expected second counts hold wherever the test runs.
     */
    private fun at(date: String, h: Int, m: Int) =
        LocalDate.parse(date).atTime(h, m).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    @After
    fun reset() {
        UserModel.unbindUser()
        UserModel.setCurrentUserAntiConfig(null)
        UserModel.holidaySet.clear()
        // The server clock goes back to the device clock, because one test moves it to noon.
        TapTime.updateServerTime(System.currentTimeMillis() / 1000)
    }

    @Test
    fun restTimeAndAlertTexts() {
        // Above a minute the count is shown in whole minutes rounded up, so 61 s and 120 s both
        // give 2. At 59 s it is given in seconds with the unit word changed, and text outside the
        // marker is kept.
        val text = "剩余 # \${remaining} #分钟"
        assertEquals(
            listOf("剩余 2分钟", "剩余 2分钟", "每天90分钟，剩余 59秒"),
            listOf(settings.getRestTime(text, 61), settings.getRestTime(text, 120), settings.getRestTime("每天90分钟，$text", 59))
        )
        // The config supplies the allow and reject texts that generateAlertMessage falls back on.
        setConfig("20:00", "21:00")
        val allow = mapOf("title" to "可玩", "description" to "剩余 10分钟")
        val reject = mapOf("title" to "禁玩", "description" to "今日不可玩")
        // The server's texts win when both are given, whatever the time. When either is null or
        // empty, positive time takes the config's allow text (600 s gives 10 minutes) and zero or
        // negative time takes its reject text.
        assertEquals(
            listOf(mapOf("title" to "T", "description" to "D"), mapOf("title" to "T", "description" to "D"), allow, reject, reject),
            listOf(
                settings.generateAlertMessage(600, "T", "D"), settings.generateAlertMessage(0, "T", "D"),
                settings.generateAlertMessage(600, "T", null), settings.generateAlertMessage(0, null, "D"),
                settings.generateAlertMessage(-5, "", ""),
            )
        )
    }

    @Test
    fun nightWindowAndHolidays() {
        // Inside the window the answer is the seconds left to its end: 20:00 in 20:00–21:00 gives
        // 3600, 20:30 gives 1800. Before or after the window, or with an unparsable start, it is
        // 0.
        assertEquals(
            listOf(3600, 1800, 0, 0, 0),
            listOf(at("2024-05-03", 20, 0), at("2024-05-03", 20, 30), at("2024-05-03", 19, 59), at("2024-05-03", 21, 1))
                .map { settings.getTimeToNightStrict("20:00", "21:00", it) } +
                settings.getTimeToNightStrict("bad", "21:00", at("2024-05-03", 20, 30))
        )
        // A window past midnight: before it, in it on either side of midnight.
        assertEquals(
            listOf(0, 32400, 25200),
            listOf(at("2024-05-03", 12, 0), at("2024-05-03", 23, 0), at("2024-05-04", 1, 0))
                .map { settings.getTimeToNightStrict("22:00", "08:00", it) }
        )
        // A holiday covers its whole calendar day: the last minute of the listed day counts, the
        // following midnight does not.
        setConfig("20:00", "21:00", "2024-05-01")
        val days = { listOf(settings.isHoliday(at("2024-05-01", 23, 59)), settings.isHoliday(at("2024-05-02", 0, 0))) }
        assertEquals(listOf(true, false), days())
        setConfig("20:00", "21:00", "2024-05-02")
        // A new holiday list replaces the old one, so the first listed day stops counting. A
        // config with no local part keeps the last list in place.
        UserModel.updateUserAntiConfig(UserAntiConfig())
        assertEquals(listOf(false, true), days())
    }

    @Test
    fun authorizationSignsTheRequestLine() {
        // The header's key="value" fields are parsed, and the mac is recomputed as Base64 of
        // HMAC-SHA1 over ts, nonce, method, path with query, host, port and an empty field, each
        // followed by a newline.
        fun check(url: String, path: String, port: String) {
            val header = TapComplianceApiKt.getAuthorization(url, "POST", "kid-9", "secret")!!
            val f = Regex("(\\w+)=\"([^\"]*)\"").findAll(header).associate { it.groupValues[1] to it.groupValues[2] }
            val hmac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec("secret".toByteArray(), "HmacSHA1")) }
            val text = "${f["ts"]}\n${f["nonce"]}\nPOST\n$path\napi.example\n$port\n\n"
            assertEquals(Base64.getEncoder().encodeToString(hmac.doFinal(text.toByteArray())), f["mac"])
            assertTrue(header, header.startsWith("MAC id=\"kid-9\",ts=\"") && f["nonce"]!!.matches(Regex("[a-z0-9]{5}")))
            // ts is in seconds, ten digits, within one second of TapTime, and the nonce is five
            // lowercase letters or digits.
            assertTrue(f["ts"]!!.length == 10 && Math.abs(f["ts"]!!.toLong() - TapTime.currentTimeInMillis / 1000) <= 1)
        }
        // The port comes from the scheme (443 for https, 80 for http), and the query stays part of
        // the signed path.
        check("https://api.example/v1/x?a=1", "/v1/x?a=1", "443")
        check("http://api.example/v1/x", "/v1/x", "80")
        // A string that does not parse as a URL gives null, not a header.
        assertNull(TapComplianceApiKt.getAuthorization("not a url", "GET", "k", "s"))
    }

    @Test
    fun localPlayRuleByAgeHolidayAndWindow() {
        val today = LocalDate.now()
        // The server clock is set to noon today so the 08:00–21:00 window is open.
        TapTime.updateServerTime(LocalDateTime.of(today, java.time.LocalTime.NOON).atZone(ZoneId.systemDefault()).toEpochSecond())
        setConfig("08:00", "21:00", today.toString(), today.plusDays(1).toString())
        UserModel.updateCurrentUserInfo(UserInfo("u", 18, "t"))
        val adult = PlayLogModel.checkPlayableLocally()
        // Age 18 counts as adult: 9999 seconds is returned and also stored in the current user,
        // with the first flag false and the third true.
        assertEquals(listOf(false, 9999, true, 9999), listOf(adult.first, adult.second!!.remainTime, adult.third, UserModel.currentUser!!.remainTime))
        UserModel.updateCurrentUserInfo(UserInfo("u", 8, "t"))
        // A minor on a holiday gets the time left until the window ends.
        val holiday = PlayLogModel.checkPlayableLocally().second!!
        // Noon to the window's end at 21:00 is 32400 s, less the milliseconds since the clock was set.
        assertTrue(holiday.remainTime in 32399..32400)
        // 32400 s shows as 540 minutes in the config's allow text.
        assertEquals(listOf("可玩", "剩余 540分钟"), listOf(holiday.title, holiday.description))
        // Only a past day is listed, so today is a workday: the minor gets 0 seconds and the
        // reject texts, and 0 is stored in the user.
        setConfig("08:00", "21:00", "2000-01-01")
        val workday = PlayLogModel.checkPlayableLocally()
        assertEquals(
            listOf(true, 0, "禁玩", "今日不可玩", 0),
            with(workday.second!!) { listOf(workday.first, remainTime, title, description, UserModel.currentUser!!.remainTime) }
        )
    }
}
