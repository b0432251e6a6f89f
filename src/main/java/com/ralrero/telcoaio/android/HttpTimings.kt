package com.ralrero.telcoaio.android

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.Handshake
import okhttp3.Protocol

// Collects per-phase timings (in nanoseconds) from OkHttp's call events. DNS, TCP and TLS
// accumulate across every connection of the call; only the response header arrival marks the
// time to first byte.
internal class HttpTimings : EventListener() {
    /**
     * Null means the phase never happened, e.g. no DNS or connect on a reused pooled connection.
     */
    var dns: Long? = null
    var tcp: Long? = null
    var tls: Long? = null
    var ttfb: Long? = null

    private var dnsStart = 0L
    private var tcpStart = 0L
    private var tlsStart = 0L
    private var requestStart = 0L

    override fun dnsStart(call: Call, domainName: String) {
        dnsStart = System.nanoTime()
    }

    override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) {
        // Summed, not overwritten, because one call can resolve and connect more than once.
        dns = (dns ?: 0) + System.nanoTime() - dnsStart
    }

    override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
        tcpStart = System.nanoTime()
    }

    private fun endTcp() {
        // tcpStart is zeroed so connectEnd after secureConnectStart does not count TCP twice.
        if (tcpStart != 0L) tcp = (tcp ?: 0) + System.nanoTime() - tcpStart
        tcpStart = 0L
    }

    // secureConnectStart only fires for HTTPS; on such a connection the TCP phase ends where the
    // TLS handshake begins.
    override fun secureConnectStart(call: Call) {
        endTcp()
        tlsStart = System.nanoTime()
    }

    override fun secureConnectEnd(call: Call, handshake: Handshake?) {
        tls = (tls ?: 0) + System.nanoTime() - tlsStart
    }

    override fun connectEnd(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?) {
        endTcp()
    }

    // requestHeadersStart is TTFB's zero point. responseHeadersStart fires when the status line
    // arrives, before the body is read, so body transfer time is not part of TTFB.
    override fun requestHeadersStart(call: Call) {
        requestStart = System.nanoTime()
    }

    override fun responseHeadersStart(call: Call) {
        // Overwritten, not summed: the last response of the call sets TTFB.
        ttfb = System.nanoTime() - requestStart
    }
}
