package com.ralrero.telcoaio.android

import android.content.Context
import android.net.ConnectivityManager
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import javax.net.ssl.SSLHandshakeException
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The query tools through Diagnostics, as ToolboxModel runs them, against the stand-ins in stubs/. */
@RunWith(AndroidJUnit4::class)
class LookupTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    private fun run(query: Query, diagnostics: Diagnostics = Diagnostics(context)) = runBlocking { diagnostics.run(query) }

    private fun failure(query: Query, diagnostics: Diagnostics = Diagnostics(context)) =
        runCatching { run(query, diagnostics) }.exceptionOrNull() ?: error("$query did not fail")

    private fun inputError(query: Query) = context.getString((failure(query) as InputError).resource)

    @Test
    fun dnsOverEveryKindOfResolver() {
        val resolvers = lookupResolvers.keys.map { it to "" } +
            listOf("custom" to "udp://127.0.0.1:53", "custom" to "127.0.0.1", "custom" to "https://localhost/dns-query")
        for ((resolver, custom) in resolvers) {
            val answer = run(Query(Tool.DNS, "example.com", "MX", resolver = resolver, customResolver = custom))
            assertTrue(answer, Regex("example\\.com\\.?   MX   TTL 300\n10 mail\\.example\\.com").containsMatchIn(answer))
        }
        assertTrue(run(Query(Tool.DNS, "example.com", "CAA")).contains("0 issue \"ca.example.net\""))
        assertTrue(run(Query(Tool.DNS, "_sip._tcp.example.com", "SRV", resolver = "alidns")).contains("10 60 5060 sip.example.com"))
    }

    @Test
    fun truncatedUdpAnswerIsRetriedOverTcp() {
        val answer = run(Query(Tool.DNS, "big.example.com", "TXT", resolver = "114dns"))
        assertEquals(6, Regex("TXT   TTL 300").findAll(answer).count())
    }

    @Test
    fun reverseLookupAndNxdomain() {
        assertTrue(run(Query(Tool.REVERSE, "127.0.0.1", resolver = "alidns")).contains("localhost"))
        assertTrue(run(Query(Tool.REVERSE, "::1")).contains("localhost."))
        assertEquals("No answer", run(Query(Tool.REVERSE, "127.0.0.9", resolver = "quad9")))
        assertTrue(run(Query(Tool.DNS, "10.77.0.3", "PTR", resolver = "cloudflare")).contains("lab.example.com"))
        assertTrue(failure(Query(Tool.DNS, "nothing.example.com", "A", resolver = "alidns")).message!!.contains("NXDOMAIN"))
    }

    @Test
    fun dnsInputErrors() {
        assertEquals(context.getString(R.string.invalid_domain), inputError(Query(Tool.DNS, "a..b")))
        assertEquals(context.getString(R.string.invalid_ip), inputError(Query(Tool.REVERSE, "example.com")))
        assertEquals(context.getString(R.string.lookup_invalid_resolver), inputError(Query(Tool.DNS, "example.com", resolver = "custom", customResolver = "ftp://x")))
        assertEquals(context.getString(R.string.lookup_invalid_resolver), inputError(Query(Tool.DNS, "example.com", resolver = "nope")))
    }

    @Test
    fun publicIpWithAndWithoutGeolocation() {
        val located = run(Query(Tool.PUBLIC_IP, ""))
        assertTrue(located, located.startsWith("Address\n127.0.0.1"))
        assertTrue(located, located.contains("Stub Loopback Networks") && located.contains("Switzerland / Zurich / Zurich"))
        assertEquals("Address\n127.0.0.1\n\nProvider\nipify", run(Query(Tool.PUBLIC_IP, ""), Diagnostics(context, geoEndpoint = null)))
        val unknown = runCatching { runBlocking { publicIpGeo(context, okhttp3.OkHttpClient(), "http://127.0.0.1:8080/geo/", "192.0.2.77") } }
        assertTrue(unknown.exceptionOrNull() is InputError)
    }

    @Test
    fun httpCheckFollowsRedirectsOrNot() {
        val followed = run(Query(Tool.HTTP, "http://127.0.0.1:8080/site/redirect"))
        assertTrue(followed, followed.contains("302  http://127.0.0.1:8080/site/redirect\n200  http://127.0.0.1:8080/site/"))
        assertTrue(followed.contains("The stub web site is up."))
        val stopped = run(Query(Tool.HTTP, "http://127.0.0.1:8080/site/redirect", follow = false))
        assertTrue(stopped, stopped.startsWith("Response\n302"))
        assertTrue(run(Query(Tool.HTTP, "http://127.0.0.1:8080/site/error", method = "HEAD")).startsWith("Response\n500"))
        assertTrue(run(Query(Tool.HTTP, "http://127.0.0.1:8080/site/large")).contains("Received\nover 8 MiB, cut off"))
        assertEquals(context.getString(R.string.invalid_url), inputError(Query(Tool.HTTP, "http://user:pw@127.0.0.1:8080/")))
    }

    @Test
    fun tlsChainVerifiedOrShownOnFailure() {
        val verified = run(Query(Tool.TLS, "localhost:443"))
        assertTrue(verified, verified.startsWith("Certificate chain verified") && verified.contains("Issuer\nCN=TelcoAIO Stub CA"))
        val failed = failure(Query(Tool.TLS, "127.0.0.1:443"))
        assertTrue(failed is SSLHandshakeException)
        assertTrue(failed.message!!, failed.message!!.contains("Certificate 1\nSubject\nCN=localhost"))
        assertEquals(context.getString(R.string.invalid_host), inputError(Query(Tool.TLS, "localhost/path")))
    }

    @Test
    fun benchmarkTimesEveryResolver() {
        val report = run(Query(Tool.DNS_BENCHMARK, "example.com"))
        lookupResolvers.values.forEach { assertTrue(report, report.contains("${it.name} · 3/3")) }
    }

    @Test
    fun registryByRdapThenWhois() {
        val domain = run(Query(Tool.WHOIS, "EXAMPLE.com"))
        assertTrue(domain, domain.contains("Name servers\nns1.example.com") && domain.contains("registrar · Stub Registrar") && domain.contains("RDAP · 127.0.0.1"))
        assertTrue(run(Query(Tool.WHOIS, "10.1.2.3")).contains("Range\n10.0.0.0 – 10.255.255.255"))
        assertTrue(run(Query(Tool.WHOIS, "as64500")).contains("Name\nDOC-ASN"))
        val whois = run(Query(Tool.WHOIS, "whois-only.test"))
        assertTrue(whois, whois.startsWith("WHOIS · 127.0.0.1:4343") && whois.contains("Handle: WHOIS-ONLY"))
        assertEquals(context.getString(R.string.lookup_invalid_registry), inputError(Query(Tool.WHOIS, "AS4294967296")))
    }

    @Test
    fun ipv6ReportReadsTheLink() {
        DeviceStandIns.install(context)
        val report = run(Query(Tool.IPV6, ""))
        assertTrue(report, report.contains("IPv4 addresses\n10.77.0.1") && report.contains("IPv4 · yes\nIPv6 · no"))
        assertTrue(report, report.contains("TCP 127.0.0.1:443\nreachable") && report.contains("TCP [::1]:443\nreachable"))
        assertTrue(report, report.contains("DNS64 · ipv4only.arpa\n64:ff9b::/96\n"))
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        assertEquals(context.getString(R.string.lookup_offline), failure(Query(Tool.IPV6, "")).message)
    }

    @Test
    fun feedbackIsSentAndAcknowledged() = runBlocking {
        assertTrue(submitFeedback(JSONObject().put("id", "f-1").put("message", "hello there")))
        assertFalse(submitFeedback(JSONObject().put("id", "f-2"), "http://127.0.0.1:8080/site/redirect"))
    }
}
