/*
 * Tests the module from the outside: the engine bridge's JSON answers, what SDK init and the first
 * launch write into TapComplianceInternal, and the age-range scope and kit service taken from the
 * Koin container. It also checks the action sequence logged under TapOpenlog for each startup
 * session, the AdConfig helpers and a coroutine whileSelect loop. Most assertions compare whole
 * lists, so one failure shows every case side by side.
 */
package com.taptap.sdk.compilance

import com.bytedance.mapplog.util.AdConfig
import com.taptap.sdk.compilance.api.ComplianceService
import com.taptap.sdk.compilance.di.ComplianceInitializer
import com.taptap.sdk.compilance.internal.TapComplianceInternal
import com.taptap.sdk.compilance.internal.enginebridge.BridgeComplianceServiceImpl
import com.taptap.sdk.compilance.option.TapTapComplianceOptions
import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions
import com.taptap.sdk.kit.internal.identifier.TapIdentifierUtil
import com.taptap.sdk.kit.internal.service.KitService
import example.ExampleGameActivity.Companion.CLIENT_ID
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.selects.whileSelect
import mediation.sdk.core.ad.slot.AdSlotConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.mp.KoinPlatform
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.text.DateFormat
import java.util.GregorianCalendar

class ModuleTest : ComplianceTestBase() {
    // Kotlin reads the Java name Companion as the nested class, so the instance comes from its field.
    private val initializer = ComplianceInitializer::class.java.getField("Companion").get(null) as ComplianceInitializer.Companion

    /**
     * Message text of every log line Robolectric captured under the TapOpenlog tag during this
     * test.
     */
    private fun openlog() = ShadowLog.getLogsForTag("TapOpenlog").map { it.msg }

    @Test
    fun engineBridgeAnswersInJson() {
        // With every server call failing, the game's own launch ends with 1200, and the bridge's
        // first startup fails the same way.
        server.failAll = true
        launch("bridge-0")
        assertTrue(awaitCode(1200))
        val bridge = BridgeComplianceServiceImpl()
        val out = mutableListOf<String>()
        // Every answer from any bridge call is appended in arrival order. Each pump waits for the
        // count to reach the next expected size, so an index in out tells which call produced it.
        bridge.registerComplianceCallback { out += it }
        bridge.startup(game, "bridge-1")
        pump { out.size == 1 }
        server.failAll = false
        // The stub keys verified users by client and user id. Given a birth date, startup of
        // bridge-2 succeeds with 500 and opens no dialog.
        server.verifiedUsers[CLIENT_ID to "bridge-2"] = "19900101"
        bridge.startup(game, "bridge-2")
        pump { out.size == 2 }
        // Read directly so the bridge's token answer can be compared with the same value.
        val token = TapTapCompliance.getCurrentAccessToken()
        bridge.getCurrentAccessToken { out += it }
        bridge.getUserAgeRange { out += it }
        bridge.getUserRemainTime { out += it }
        bridge.checkPaymentLimit(game, 100) { out += it }
        // All four calls are made before pumping, and the expected list fixes their answers in
        // call order, ending with the payment check.
        pump { out.size == 6 }
        bridge.submitPayment(100) { out += it }
        pump { out.size == 7 }
        // The first submitPayment answered success 0. With every call now failing, the second
        // answers -1 and carries the HTTP 500 cause in its description.
        server.failAll = true
        bridge.submitPayment(100) { out += it }
        pump { out.size == 8 }
        // exit answers through the registered callback with code 1000.
        bridge.exit()
        pump { out.size == 9 }
        // In order: the failed startup's 1200 with its server description, the verified user's
        // 500, the token, age range 18 for the given birth date, 9999 seconds remaining, then a
        // payment check with status 1 and empty texts.
        assertEquals(
            listOf(
                """{"code":1200,"extras":{"description":"应用配置参数无效"}}""", """{"code":500}""",
                """{"token":"$token"}""", """{"ageRange":18}""", """{"remainTime":9999}""",
                """{"success":0,"status":1,"title":"","description":""}""", """{"success":0}""",
                """{"success":-1,"description":"submitPayment failed, cause HTTP 500 server_error: 服务器内部错误"}""",
                """{"code":1000}""",
            ), out
        )
    }

    @Test
    fun moduleStartSettingsScopeAndKitForwarding() {
        // Stale values are seeded so the assertions can show that init alone keeps them and only
        // the first launch overwrites them.
        with(TapComplianceInternal) { clientId = "old"; regionType = 7; showSwitchAccount = true; withUserAgeInfo = false }
        // The later assertions show this flag stays false after init and is set only by the
        // launch.
        initializer.initialized = false
        TapTapSdk.init(RuntimeEnvironment.getApplication(), TapTapSdkOptions("global", region = 1, useAgeRange = true))
        // Before any launch the service answers null for the scope, even with useAgeRange set in
        // the options.
        assertNull(KoinPlatform.getKoin().get<ComplianceService>().getAgeRangeScope())
        fun settings() = with(TapComplianceInternal) {
            listOf(clientId, regionType, showSwitchAccount, withUserAgeInfo,
                initializer.initialized)
        }
        assertEquals(listOf("old", 7, true, false, false), settings())
        // The server finds the verified user only by the X-Tap-Game-User-Id header.
        server.verifiedUsers[CLIENT_ID to "m-user"] = "19900101"
        launch("m-user")
        assertTrue(awaitCode(500))
        // The launch replaced every seeded value: the example game's client id, region 0, switch
        // account off, age info on and initialized true.
        assertEquals(listOf(CLIENT_ID, 0, false, true, true), settings())
        assertEquals("m-user", TapIdentifierUtil.gameUserId)
        val service = KoinPlatform.getKoin().get<ComplianceService>()
        // The scope follows withUserAgeInfo: "compliance" when true, "compliance_basic" when
        // false. It is set back to true afterwards because TapComplianceInternal outlives this
        // test.
        assertEquals("compliance", service.getAgeRangeScope())
        service.withUserAgeInfo(false)
        assertEquals("compliance_basic", service.getAgeRangeScope())
        service.withUserAgeInfo(true)
        val kit = KoinPlatform.getKoin().get<KitService>()
        // An empty key is not stored, so reading "" gives null while "k" gives "v".
        kit.dataMemoryPut("", "v")
        kit.dataMemoryPut("k", "v")
        assertEquals(listOf(null, "v"), listOf(kit.dataMemoryGet(""), kit.dataMemoryGet("k")))
        // Setting an openId and then an empty one logs a login and then a logout, both naming oid,
        // and leaves the identifier empty.
        kit.setOpenId("oid")
        kit.setOpenId("")
        assertEquals("", TapIdentifierUtil.openId)
        // The filter keeps only the log lines that begin with "log" and end with "=oid", which are
        // those two events.
        assertEquals(listOf("login: openId=oid", "logout: openId=oid"), openlog().filter { it.startsWith("log") && it.endsWith("=oid") })
    }

    @Test
    fun optionsJsonAndStartupTracking() {
        // Default options serialize with switch account off and age range on.
        assertEquals("""{"showSwitchAccount":false,"useAgeRange":true}""", TapTapComplianceOptions().toString())
        server.failAll = true
        launch("t-fail")
        assertTrue(awaitCode(1200))
        // The session id is read after each launch settles, so each id belongs to that launch's
        // startup.
        val failed = TapComplianceInternal.currentSessionId
        server.failAll = false
        server.verifiedUsers[CLIENT_ID to "t-ok"] = "19900101"
        launch("t-ok")
        assertTrue(awaitCode(500))
        val passed = TapComplianceInternal.currentSessionId
        // t-cancel is unknown to the stub, so the authorization dialog opens, and closing it
        // reports 9002.
        launch("t-cancel")
        awaitDialog("TapAuthorizationDialog").click(R.id.iv_close)
        assertTrue(awaitCode(9002))
        val cancelled = TapComplianceInternal.currentSessionId
        // Takes the action= value of each log line naming the session, in logged order; a line
        // containing "action=start,x" yields "start".
        fun events(session: String) =
            openlog().filter { session in it }.map { it.substringAfter("action=").substringBefore(",") }
        assertEquals(
            listOf(listOf("start", "fail"), listOf("start", "success"), listOf("start", "cancel")),
            listOf(events(failed), events(passed), events(cancelled))
        )
        // The failed startup's log also carries 1200 as a string error_code.
        assertTrue(openlog().any { failed in it && "\"error_code\":\"1200\"" in it })
    }

    @Test
    fun adConfigBuilderAndNames() {
        val tags = arrayOf("a")
        val builder = AdConfig.Builder().setSourceName("n").setSourceId("i").setTags(tags).setLabel("l").setExtra("e")
        val config = builder.build()
        // Changing the builder after build leaves the built config as it was, while the config
        // holds the very array passed to setTags.
        builder.setSourceName("m")
        assertEquals(listOf("n", "i", "l", "e"), with(config) { listOf(sourceName, sourceId, label, extra) })
        assertSame(tags, config.tags)
        assertEquals("m", builder.build().sourceName)
        // normalizePlatform lower-cases GDT and KLEVIN, keeps "Other" as written and passes null
        // through. getPlatformName gives custom for -1, klevin for 9 and an empty string for an
        // unknown 42.
        assertEquals(
            listOf("gdt", "klevin", "Other", null, "custom", "klevin", ""),
            listOf(
                AdConfig.normalizePlatform("GDT"), AdConfig.normalizePlatform("KLEVIN"),
                AdConfig.normalizePlatform("Other"), AdConfig.normalizePlatform(null),
                AdConfig.getPlatformName(-1), AdConfig.getPlatformName(9), AdConfig.getPlatformName(42),
            )
        )
        // Names are chosen by type and subtype together: 4/0 Splash, 10/1 Interstitial, 10/2
        // FullVideo, while 10/3 and 6/0 have no name.
        assertEquals(
            listOf("Splash", "Interstitial", "FullVideo", null, null),
            listOf(4 to 0, 10 to 1, 10 to 2, 10 to 3, 6 to 0).map { AdConfig.getAdTypeName(it.first, it.second) }
        )
        // For type 5 the name depends on the slot config and the last argument together: a null
        // slot with 1 gets the same name as slot 1 with 2. Type 9 gives NativeDraw, 10/2 the
        // full-video interstitial name and type 6 null.
        assertEquals(
            listOf("Native-模板渲染", "Native-自渲染", "Native-模板渲染", "Native-自渲染", "NativeDraw",
                "InterstitialFull—FullVideo", null),
            listOf(
                AdConfig.getTemplateName(5, 0, AdSlotConfig(1), 2), AdConfig.getTemplateName(5, 0, AdSlotConfig(2), 1),
                AdConfig.getTemplateName(5, 0, null, 1), AdConfig.getTemplateName(5, 0, AdSlotConfig(3), 2),
                AdConfig.getTemplateName(9, 0, null, 0), AdConfig.getTemplateName(10, 2, null, 0),
                AdConfig.getTemplateName(6, 0, null, 0),
            )
        )
    }

    @Test
    fun adConfigProgressionFormatsArraysAndCopy() {
        // The result is the last element the progression reaches: 0 to 10 by 3 gives 9, and 10
        // down to 0 by -3 gives 1. 0 to 10 by -3 is empty, so it gives the end, 10.
        assertEquals(listOf(9, 1, 10), listOf(AdConfig.getStepOrEnd(0, 10, 3), AdConfig.getStepOrEnd(10, 0, -3), AdConfig.getStepOrEnd(0, 10, -3)))
        // Both the Int and the Long variants are checked against Kotlin's own IntProgression.last
        // for every start and end in -7..7, with steps of both signs and empty ranges included.
        for (start in -7..7) for (end in -7..7) for (step in listOf(-4, -3, -1, 1, 2, 5)) {
            val expected = IntProgression.fromClosedRange(start, end, step).last
            assertEquals(expected, AdConfig.getStepOrEnd(start, end, step))
            assertEquals(expected.toLong(), AdConfig.getLastElement(start.toLong(), end.toLong(), step.toLong()))
        }
        // A step of 0 is rejected.
        assertTrue(runCatching { AdConfig.getStepOrEnd(0, 1, 0) }.exceptionOrNull() is IllegalArgumentException)
        // GregorianCalendar counts months from 0, so 0 is January. The expected texts follow the
        // SHORT, MEDIUM, FULL and LONG DateFormat styles of the default locale.
        val date = GregorianCalendar(2024, 0, 5, 14, 7, 9).time
        assertEquals(
            listOf("1/5/24", "Jan 5, 2024", "Friday, January 5, 2024", "1/5/24 2:07 PM", "January 5, 2024 2:07:09 PM"),
            listOf(
                AdConfig.getDateFormat(DateFormat.SHORT).format(date), AdConfig.getDateFormat(DateFormat.MEDIUM).format(date),
                AdConfig.getDateFormat(DateFormat.FULL).format(date),
                AdConfig.getDateTimeFormat(DateFormat.SHORT, DateFormat.SHORT).format(date),
                AdConfig.getDateTimeFormat(DateFormat.LONG, DateFormat.MEDIUM).format(date),
            )
        )
        // 9 is not one of DateFormat's style constants.
        assertTrue(runCatching { AdConfig.getDateFormat(9) }.exceptionOrNull() is IllegalArgumentException)
        val array = arrayOf<Any?>(0, 1, null, 3)
        // The two ints are an offset and a count: (1, 2) covers indexes 1 and 2, giving [1, null],
        // and a count of 0 gives [].
        assertEquals(listOf("[1, null]", "[]"), listOf(AdConfig.arrayToString(array, 1, 2), AdConfig.arrayToString(array, 0, 0)))
        assertEquals(listOf(true, false), listOf(AdConfig.rangeEquals(array, 1, 2, listOf(1, null)), AdConfig.rangeEquals(array, 1, 2, listOf(1))))
        // A slice hashes like a List: [1, 2] gives 31 × (31 × 1 + 1) + 2 = 31 × 32 + 2 = 994.
        assertEquals(listOf(994, listOf(1, null).hashCode()), listOf(AdConfig.contentHashCode(arrayOf(0, 1, 2), 1, 2), AdConfig.contentHashCode(array, 1, 2)))
        // (1, 1) nulls index 1, and (0, 2) then nulls indexes 0 and 1. Index 2 was already null
        // and index 3 is untouched.
        AdConfig.clearRange(array, 1, 1)
        AdConfig.clearRange(array, 0, 2)
        assertEquals(listOf(null, null, null, 3), array.toList())
        val bytes = ByteArray(20_000) { it.toByte() }
        val sink = ByteArrayOutputStream()
        // The returned count equals the input length, and the sink must hold the same bytes in
        // order.
        assertEquals(20_000L, AdConfig.copyTo(ByteArrayInputStream(bytes), sink, 1, 0))
        assertTrue(bytes.contentEquals(sink.toByteArray()))
    }

    @Test
    fun whileSelectLoopsUntilTheClauseAnswersFalse() {
        // A capacity of 4 lets all four sends finish inside runBlocking before anything receives.
        val channel = Channel<Int>(4)
        val seen = mutableListOf<Int>()
        runBlocking {
            (1..4).forEach { channel.send(it) }
            // Each clause returns whether to keep looping. Receiving 3 returns false, so the loop
            // stops with 4 still in the channel.
            whileSelect { channel.onReceive { seen += it; it < 3 } }
        }
        assertEquals(listOf(1, 2, 3), seen)
        assertEquals(4, channel.tryReceive().getOrNull())
    }
}
