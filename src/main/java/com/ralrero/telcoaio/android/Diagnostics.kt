/*
 * Runs network diagnostic tools for a query and renders each result as text blocks of label and
 * value lines separated by blank lines. Diagnostics trims the input and dispatches on the query's
 * tool. Subnet maths runs locally. DNS and reverse lookups go through a ResolverLookup that shares
 * the same HTTP client. Registry, HTTP, IPv6 and geolocation work is delegated to helper
 * functions. TLS checks open a raw socket and perform a handshake. Endpoints come from constructor
 * arguments, which default to system properties and then to fixed public services.
 */
package com.ralrero.telcoaio.android

import android.content.Context
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.security.MessageDigest
import java.security.cert.X509Certificate
import java.time.Duration
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The whoisServer property is split at the last colon into host and port, so a non-numeric port
 * throws during construction. geoEndpoint falls back to ipwho.is only while ipEndpoint is the
 * default ipify URL, so a custom ipEndpoint without its own geo property disables geolocation.
 */
class Diagnostics(
    private val context: Context,
    private val client: OkHttpClient = OkHttpClient.Builder().callTimeout(15, TimeUnit.SECONDS).connectTimeout(6, TimeUnit.SECONDS).readTimeout(8, TimeUnit.SECONDS).build(),
    dnsEndpoint: String = System.getProperty("telcoaio.dnsEndpoint") ?: "https://dns.google/resolve",
    private val ipEndpoint: String = System.getProperty("telcoaio.ipEndpoint") ?: "https://api64.ipify.org",
    private val sslFactory: SSLSocketFactory? = null,
    private val rdapEndpoint: String = System.getProperty("telcoaio.rdapEndpoint") ?: "https://rdap.org/",
    private val whoisServer: Pair<String, Int> = System.getProperty("telcoaio.whoisServer")?.let { it.substringBeforeLast(':') to it.substringAfterLast(':').toInt() } ?: ("whois.iana.org" to 43),
    private val geoEndpoint: String? = System.getProperty("telcoaio.geoEndpoint") ?: ipEndpoint.takeIf { it == "https://api64.ipify.org" }?.let { "https://ipwho.is/" },
) {
    private val resolvers = ResolverLookup(context, client, dnsEndpoint)

    suspend fun run(query: Query): String {
        val input = query.input.trim()
        return when (query.tool) {
            Tool.SUBNET -> {
                val subnet = Addressing.subnet(input) ?: throw InputError(R.string.invalid_subnet)
                listOfNotNull(
                    field(R.string.network, "${subnet.network}/${subnet.prefix}"), subnet.netmask?.let { field(R.string.mask, it) }, subnet.wildcard?.let { field(R.string.lookup_wildcard, it) }, subnet.ipClass?.let { field(R.string.lookup_ip_class, it) }, field(R.string.lookup_address_type, context.getString(if (subnet.reserved) R.string.lookup_reserved else R.string.lookup_public)), subnet.broadcast?.let { field(R.string.broadcast, it) }, field(R.string.first_host, subnet.first), field(R.string.last_host, subnet.last), field(R.string.total, subnet.total), field(R.string.usable, subnet.usable)
                ).joinToString("\n\n")
            }
            // For PTR queries an address literal is turned into its reverse name. Anything else,
            // including a name that is already reversed, goes through dnsName.
            Tool.DNS -> resolvers.run(query, if (query.type == "PTR") Addressing.reverse(input) ?: dnsName(input) else dnsName(input), query.type)
            Tool.REVERSE -> resolvers.run(query, Addressing.reverse(input) ?: throw InputError(R.string.invalid_ip), "PTR")
            // Blank input benchmarks the resolvers against example.com.
            Tool.DNS_BENCHMARK -> resolvers.benchmark(dnsName(input.ifBlank { "example.com" }))
            Tool.WHOIS -> registryLookup(context, client, input, rdapEndpoint, whoisServer)
            Tool.IPV6 -> ipv6Report(context)
            Tool.PUBLIC_IP -> {
                val address = publicAddress()
                val result = field(R.string.address, address) + "\n\n" + field(R.string.provider, "ipify")
                // Without a geo endpoint, the result has only the address and the provider.
                val endpoint = geoEndpoint ?: return result
                // Geolocation is best effort: timeouts and failures fall back to the unavailable text
                val geo = try {
                    // Geolocation is capped at 4000 ms, and a timeout yields null instead of
                    // throwing.
                    withTimeoutOrNull(4000) { publicIpGeo(context, client, endpoint, address) }
                } catch (error: CancellationException) {
                    // Cancellation is rethrown so that the caller's coroutine cancellation is not
                    // swallowed by the generic catch below.
                    throw error
                } catch (error: Exception) {
                    null
                }
                "$result\n\n${geo?.ifBlank { null } ?: context.getString(R.string.lookup_geo_unavailable)}"
            }
            Tool.HTTP -> httpReport(context, client, query)
            Tool.TLS -> tls(input)
            else -> error("Interactive tool")
        }
    }

    /** The public address as the "what is my IP" endpoint sees it. */
    internal suspend fun publicAddress(): String {
        val request = Request.Builder().url(ipEndpoint).build()
        return lookupFetch(client, request) { response ->
            if (!response.isSuccessful) throw IOException(context.getString(R.string.http_status, response.code))
            // At most 256 bytes are peeked, and the trimmed body must parse as an IP literal,
            // otherwise an InputError is raised.
            response.peekBody(256).string().trim().also { if (Addressing.literal(it) == null) throw InputError(R.string.invalid_response) }
        }
    }

    private suspend fun tls(input: String): String {
        // Input with two or more colons is taken as a bare IPv6 literal and bracketed for the URL
        // parser. For example, 2001:db8::1 becomes [2001:db8::1], while host:8443 keeps its port,
        // and the port defaults to 443.
        val host = if (input.count { it == ':' } > 1 && !input.startsWith("[")) "[$input]" else input
        val uri = "https://$host".toHttpUrlOrNull() ?: throw InputError(R.string.invalid_host)
        // Slashes, question marks, hashes, at signs and backslashes are rejected so the URL parser
        // cannot read them as path, query, fragment or user info.
        if (input.isBlank() || input.any { it.isWhitespace() || it in "/?#@\\" }) throw InputError(R.string.invalid_host)
        return socketIo({ Socket() }) { socket ->
            var chain = emptyList<X509Certificate>()
            // When no factory is injected, the callback stores any certificates it receives into
            // chain so they can be shown if the handshake fails.
            val factory = sslFactory ?: diagnosticTlsFactory { chain = it.toList() }
            socket.connect(InetSocketAddress(uri.host, uri.port), 6000)
            // The read timeout is set on the plain socket before TLS is layered over it.
            socket.soTimeout = 8000
            // autoClose is true, so closing the TLS socket also closes the underlying socket.
            factory.createSocket(socket, uri.host, uri.port, true).use { tls ->
                val session = (tls as SSLSocket).apply {
                    // Turns on hostname verification against uri.host.
                    sslParameters = sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
                }.let {
                    try {
                        it.startHandshake()
                        it.session
                    } catch (error: SSLException) {
                        // If certificates were captured, the handshake error is rethrown with the
                        // chain text appended and the original error kept as its cause.
                        if (chain.isEmpty()) throw error
                        throw SSLHandshakeException("${error.localizedMessage.orEmpty()}\n\n${certificateText(chain)}").also { handshakeError -> handshakeError.initCause(error) }
                    }
                }
                listOf(
                    context.getString(R.string.lookup_verified), field(R.string.protocol, session.protocol), field(R.string.cipher, session.cipherSuite), certificateText(session.peerCertificates.filterIsInstance<X509Certificate>())
                ).joinToString("\n\n")
            }
        }
    }

    private fun certificateText(chain: List<X509Certificate>) = chain.mapIndexed { index, certificate ->
        val fingerprint = MessageDigest.getInstance("SHA-256").digest(certificate.encoded).joinToString(":") { byte -> (byte.toInt() and 0xff).toString(16).padStart(2, '0') }
        // Keeps only the DNS-name (2) and IP-address (7) SAN entries, and shows the none text when
        // there are none.
        val sans = certificate.subjectAlternativeNames.orEmpty().mapNotNull { item -> if (item.getOrNull(0) in listOf(2, 7)) item.getOrNull(1)?.toString() else null }.joinToString(", ").ifBlank { context.getString(R.string.lookup_none) }
        // Remaining days come out negative for an expired certificate.
        listOf(
            context.getString(R.string.certificate, index + 1), field(R.string.subject, certificate.subjectX500Principal.name), field(R.string.issuer, certificate.issuerX500Principal.name), field(R.string.lookup_serial, certificate.serialNumber.toString(16)), field(R.string.not_before, DateTimeFormatter.ISO_INSTANT.format(certificate.notBefore.toInstant())), field(R.string.not_after, DateTimeFormatter.ISO_INSTANT.format(certificate.notAfter.toInstant())), field(R.string.lookup_remaining_days, Duration.between(Instant.now(), certificate.notAfter.toInstant()).toDays()), "SAN\n$sans", "SHA-256\n$fingerprint"
        ).joinToString("\n")
    }.joinToString("\n\n")

    // A null value is printed as the text null.
    private fun field(label: Int, value: Any?) = context.getString(label) + "\n" + value

    companion object {
        /**
         * Maps DNS record type codes to their mnemonics in a fixed insertion order.
         */
        val recordTypes = linkedMapOf(1 to "A", 28 to "AAAA", 15 to "MX", 16 to "TXT", 2 to "NS", 5 to "CNAME", 6 to "SOA", 12 to "PTR", 33 to "SRV", 257 to "CAA")
    }
}
