package com.ralrero.telcoaio.android

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import java.time.Duration
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Ping, traceroute, MTR, speed test and global ping as ProbeToolsScreen starts them. */
@RunWith(AndroidJUnit4::class)
class ProbeTest {
    @get:Rule
    val rule = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val records = mutableListOf<String>()

    private fun idle(model: ProbeToolsModel, until: () -> Boolean = { !model.running }) {
        val end = System.currentTimeMillis() + 120_000
        while (!until() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(5)
        }
        assertTrue("probe did not finish", until())
    }

    private fun probe(tool: String, target: String, mode: Int = 0, locate: Boolean = false) = ProbeToolsModel(app).apply {
        start(tool, target, mode, locate) { _, text -> records += text }
        idle(this)
    }

    @Test
    fun pingFiveTwoMinutesAndContinuous() {
        val five = probe("ping", "127.0.0.1")
        assertTrue(five.report, five.report.contains("5 sent · 5 kept · 5 replies") && five.report.contains("Quality  A+"))
        assertEquals(five.report, records.last())
        val timed = probe("ping", "localhost", mode = 1)
        assertTrue("${timed.sent}", timed.sent in 119..121)
        val continuous = ProbeToolsModel(app)
        continuous.start("ping", "127.0.0.1", 2, false) { _, text -> records += text }
        idle(continuous) { continuous.sent >= 3 }
        continuous.stop { _, text -> records += text }
        assertEquals("Cancelled", continuous.error)
        assertTrue(records.last().endsWith("\nCancelled"))
        assertEquals("Enter a valid host name or address", probe("ping", "bad host!").error)
    }

    @Test
    fun tracerouteAndMtr() {
        val trace = probe("traceroute", "10.77.0.3", locate = true)
        assertEquals(EchoKind.REPLY, trace.hops.last().echo.kind)
        assertTrue(trace.report, trace.report.contains("10.77.0.3  ·  destination") && trace.report.endsWith("No hop could be located"))
        // The routed public path of stubs/start: both hops located, on the route map and as buttons.
        rule.setContent { ProbeToolsScreen("traceroute", "77.77.77.6") }
        rule.onNode(isToggleable()).performClick()
        rule.onNodeWithText("Run").performClick()
        rule.waitUntil(30_000) { rule.onAllNodesWithText("2 · Singapore, Singapore  ↗").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("1 · Frankfurt, Germany  ↗").assertExists()
        rule.onNodeWithTag("route_map").assertExists()
        val mtr = probe("mtr", "127.0.0.1")
        assertEquals(5, mtr.hops.single().samples.size)
        assertTrue(mtr.report, mtr.report.contains("5/5  ·  Loss 0.00%"))
    }

    @Test
    fun speedTestGradesBufferbloat() {
        val speed = probe("speed_test", "")
        assertEquals("", speed.error)
        assertTrue(speed.report, Regex("Download\n[\\d.,]+ Mbps").containsMatchIn(speed.report) && Regex("Upload\n[\\d.,]+ Mbps").containsMatchIn(speed.report))
        assertTrue(speed.report, Regex("Bufferbloat  (A\\+|A|B|C|D|F)  \\(\\+").containsMatchIn(speed.report))
    }

    @Test
    fun globalPingFinishesOrFails() {
        val global = probe("global_ping", "127.0.0.1")
        assertEquals(10, Regex("· Stub probe network  ·  finished\n127.0.0.1").findAll(global.report).count())
        assertTrue(global.report.contains("London · GB"))
        assertEquals("The measurement failed", probe("global_ping", "nothing.invalid").error)
    }

    @Test
    fun remoteErrorPaths() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        fun answer(path: String, body: (String) -> ByteArray) = server.createContext(path) { exchange ->
            val bytes = body(exchange.requestURI.query.orEmpty())
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        answer("/a/measurements") { """{"id":"abc"}""".toByteArray() }
        answer("/a/measurements/abc") { """{"id":"other","status":"finished","results":[]}""".toByteArray() }
        answer("/b/measurements") { """{"id":"big"}""".toByteArray() }
        answer("/b/measurements/big") { ("""{"id":"big","pad":"""" + "x".repeat(1_100_000) + "\"}").toByteArray() }
        // Each download delivers fewer bytes than asked for.
        answer("/c/__down") { query -> ByteArray(minOf(10, query.substringAfter("bytes=").toInt())) }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            fun remote(path: String) = ProbeRemote(globalBase = "$base/$path/".toHttpUrl(), speedBase = "$base/$path/".toHttpUrl(), pollMs = 1)
            val wrongId = runCatching { runBlocking { remote("a").global("127.0.0.1") {} } }.exceptionOrNull()
            assertEquals(R.string.invalid_response, (wrongId as InputError).resource)
            val oversize = runCatching { runBlocking { remote("b").global("127.0.0.1") {} } }.exceptionOrNull()
            assertEquals("Response exceeds 1 MiB", (oversize as IOException).message)
            val short = runCatching { runBlocking { remote("c").speed {} } }.exceptionOrNull()
            assertTrue(short is IOException && short.message!!.startsWith("Incomplete transfer"))
        } finally {
            server.stop(0)
        }
        assertFalse(runBlocking { ProbeRemote().geo("10.77.0.3") } != null)
    }
}
