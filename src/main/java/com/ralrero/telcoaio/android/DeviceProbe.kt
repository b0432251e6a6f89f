package com.ralrero.telcoaio.android

import java.io.File
import java.net.InetAddress
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

// Reachability probes run through the system `ping` binary on the IO dispatcher.
object DeviceProbe {
    /** Resolves a host to a display IP. IP literals are parsed locally; hostnames use DNS. */
    suspend fun resolve(host: String): String = withContext(Dispatchers.IO) {
        val probe = probeHost(host)
        Addressing.literal(probe)?.let { Addressing.display(it) }
            ?: Addressing.display(InetAddress.getByName(probe).address)
    }

    /**
     * One echo request via the system ping: `-n` skips reverse DNS, `-c 1` sends a single packet,
     * `-W 1` / `-w 2` bound the wait, and `-t <ttl>` limits the hop count for traceroute.
     * IPv6 literals dispatch to ping6 (or fall back to `ping -6`).
     */
    suspend fun once(ip: String, ttl: Int? = null): Echo = withContext(Dispatchers.IO) {
        // Throws IllegalArgumentException for hostnames; resolve them first.
        require(Addressing.literal(ip) != null)
        val ipv6 = ':' in ip
        val binary = when {
            !ipv6 -> "/system/bin/ping"
            File("/system/bin/ping6").canExecute() -> "/system/bin/ping6"
            else -> "/system/bin/ping"
        }
        val command = buildList {
            add(binary)
            // Without ping6, IPv6 needs `-6` on the plain ping.
            if (ipv6 && binary.endsWith("/ping")) add("-6")
            addAll(listOf("-n", "-c", "1", "-W", "1", "-w", "2"))
            if (ttl != null) addAll(listOf("-t", ttl.toString()))
            add(ip)
        }
        val process = ProcessBuilder(command).redirectErrorStream(true).start()
        // The blocking read runs inside the coroutine. Cancelling forcibly destroys the process,
        // which ends the read, and the exception from the read is passed on through
        // resumeWithException.
        suspendCancellableCoroutine<Echo> { continuation ->
            continuation.invokeOnCancellation { process.destroyForcibly() }
            try {
                val output = process.inputStream.bufferedReader().use { it.readText() }
                continuation.resume(parseProbeEcho(output, process.waitFor()))
            } catch (e: Exception) {
                continuation.resumeWithException(e)
            } finally {
                process.destroy()
            }
        }
    }

    /**
     * Traceroute: walk TTL 1..30 against the destination, emitting the growing hop list after each
     * echo. Stops at the first Reply or Unreachable.
     */
    suspend fun route(ip: String, emit: (List<RouteHop>) -> Unit): List<RouteHop> {
        val hops = mutableListOf<RouteHop>()
        for (ttl in 1..30) {
            val echo = once(ip, ttl)
            hops.add(RouteHop(ttl, echo))
            // toList hands the receiver a snapshot that later hops do not change.
            emit(hops.toList())
            if (echo.kind == EchoKind.REPLY || echo.kind == EchoKind.UNREACHABLE) break
        }
        return hops
    }
    /**
     * MTR: probe the route for a few rounds, collecting every echo per hop as samples.
     *
     * Each round walks the path TTL by TTL and stops at the first Reply or Unreachable, the same stop
     * [route] makes. Bounded at 5 rounds of up to 30 hops, with a pause between rounds.
     */
    suspend fun mtr(ip: String, emit: (List<RouteHop>) -> Unit) {
        val rounds = 5
        val cap = 30

        // Path carried between rounds; a hop whose echo returns no IP keeps the previous echo.
        var latest: List<RouteHop> = emptyList()
        repeat(rounds) { round ->
            var hops = latest
            var ttl = 1
            while (ttl <= cap) {
                // Cancellation is checked before each probe, not only inside once.
                coroutineContext.ensureActive()
                val echo = once(ip, ttl)
                val existing = hops.getOrNull(ttl - 1)
                // Samples keep growing across rounds. With 5 rounds, a hop can hold up to 5
                // echoes.
                val merged = RouteHop(
                    ttl = ttl,
                    echo = if (echo.ip == null && existing != null) existing.echo else echo,
                    samples = (existing?.samples ?: emptyList()) + echo,
                )
                // Hops are indexed by ttl - 1, so the list stays contiguous from TTL 1. Appending
                // happens only when this round reaches further than any earlier round.
                hops = if (existing == null) hops + merged
                       else hops.toMutableList().also { it[ttl - 1] = merged }
                // The destination ends the path; drop any hops recorded beyond it.
                if (echo.kind == EchoKind.REPLY || echo.kind == EchoKind.UNREACHABLE) hops = hops.take(ttl)
                emit(hops)
                if (echo.kind == EchoKind.REPLY || echo.kind == EchoKind.UNREACHABLE) break
                ttl++
            }
            latest = hops
            // Pause between rounds.
            if (round < rounds - 1) delay(500)
        }
    }
}
