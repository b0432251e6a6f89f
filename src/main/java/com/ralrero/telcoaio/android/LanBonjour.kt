/*
 * Finds DNS-SD services on the local network through Android's NsdManager and turns a chosen one
 * into readable text. scan registers one discovery listener per distinct service type and waits
 * for every one to report started. It then gathers found and lost events into a shared map for the
 * scan window, and always stops the registered listeners afterwards. resolve asks NsdManager for
 * one service's details and formats its name, addresses and TXT attributes as lines. key gives
 * both functions the same identity for a service, and type checks a user-supplied type against the
 * form that types uses.
 */
package com.ralrero.telcoaio.android

import android.content.Context
import android.net.Network
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal object LanBonjour {
    val types = listOf(
        "_http._tcp",
        "_ipp._tcp",
        "_airplay._tcp",
        "_googlecast._tcp",
        "_smb._tcp",
        "_ssh._tcp",
    )

    fun type(value: String): String? {
        // Surrounding whitespace and trailing dots are removed and the result is lowercased, so "
        // _HTTP._tcp. " becomes "_http._tcp".
        val t = value.trim().trimEnd(*charArrayOf('.')).lowercase()
        // The name part must be 1 to 15 characters from a-z, 0-9 and hyphen, and cannot start or
        // end with a hyphen. Anything else returns null.
        return t.takeIf { Regex("""_[a-z0-9](?:[a-z0-9-]{0,13}[a-z0-9])?\._(tcp|udp)""").matches(it) }
    }

    /**
     * Dots are trimmed from both ends of the type, so the name "printer" with the type
     * "._ipp._tcp." gives "printer._ipp._tcp". The name keeps its case. A later event with the
     * same key replaces the earlier entry.
     */
    fun key(info: NsdServiceInfo) = info.serviceName + "." + info.serviceType.trim(*charArrayOf('.')).lowercase()

    suspend fun scan(
        context: Context,
        network: Network?,
        types: List<String>,
        milliseconds: Long = 6_000,
    ): List<NsdServiceInfo> = coroutineScope {
        val nsd = requireNotNull(context.getSystemService(NsdManager::class.java))
        // Listener callbacks write to this map from other threads, so every access synchronizes on
        // the map itself.
        val services = linkedMapOf<String, NsdServiceInfo>()
        // Only the first error message is kept, because later complete calls are ignored.
        val failed = CompletableDeferred<String>()
        val active = mutableListOf<NsdManager.DiscoveryListener>()
        // The multicast lock is taken only below API 34 and is released in finally.
        val lock = if (Build.VERSION.SDK_INT < 34) {
            context.applicationContext.getSystemService(WifiManager::class.java)
                ?.createMulticastLock("telcoaio-mdns")
        } else null
        lock?.acquire()
        try {
            // distinct() stops a repeated type from registering twice. Each type yields a deferred
            // that completes on start, or completes with an error if the start fails.
            val ready = types.distinct().map { type ->
                val started = CompletableDeferred<Unit>()
                val listener = object : NsdManager.DiscoveryListener {
                    override fun onDiscoveryStarted(serviceType: String) {
                        started.complete(Unit)
                    }
                    override fun onServiceFound(info: NsdServiceInfo) {
                        synchronized(services) { services[key(info)] = info }
                    }
                    override fun onServiceLost(info: NsdServiceInfo) {
                        synchronized(services) { services.remove(key(info)) }
                    }
                    override fun onDiscoveryStopped(serviceType: String) = Unit
                    override fun onStartDiscoveryFailed(serviceType: String, code: Int) {
                        started.completeExceptionally(
                            IOException(context.getString(R.string.lan_nsd_error, code))
                        )
                        failed.complete(context.getString(R.string.lan_nsd_error, code))
                    }
                    override fun onStopDiscoveryFailed(serviceType: String, code: Int) {
                        failed.complete(context.getString(R.string.lan_nsd_error, code))
                    }
                }
                // The overload used below API 33 takes no Network, so the network argument only
                // applies on API 33 and later.
                if (Build.VERSION.SDK_INT < 33) {
                    @Suppress("DEPRECATION")
                    nsd.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, listener)
                } else {
                    nsd.discoverServices(
                        type,
                        NsdManager.PROTOCOL_DNS_SD,
                        network,
                        context.mainExecutor,
                        listener,
                    )
                }
                // A listener is recorded only after discoverServices returns, so finally stops
                // only listeners that were actually registered.
                active += listener
                started
            }
            // Every discovery must have started within the fixed start window
            if (withTimeoutOrNull(6_000) { ready.awaitAll(); true } != true) {
                // If a start fails, awaitAll rethrows that listener's IOException instead of
                // reaching this timeout message.
                throw IOException(context.getString(R.string.lan_nsd_timeout))
            }
            // Collect results for the scan duration, failing early if discovery reports an error
            withTimeoutOrNull(milliseconds) { throw IOException(failed.await()) }
            // Keys that differ only in case merge into one entry under the case-insensitive order,
            // which keeps the value inserted later.
            synchronized(services) { services.toSortedMap(String.CASE_INSENSITIVE_ORDER).values.toList() }
        } finally {
            // runCatching lets every listener be stopped and the lock be released even if one stop
            // call throws.
            active.forEach { runCatching { nsd.stopServiceDiscovery(it) } }
            lock?.release()
        }
    }

    @Suppress("DEPRECATION")
    suspend fun resolve(context: Context, info: NsdServiceInfo): String {
        val nsd = requireNotNull(context.getSystemService(NsdManager::class.java))
        // A timeout returns null, which becomes the timeout IOException below.
        return withTimeoutOrNull(8_000) {
            suspendCancellableCoroutine { cont ->
                val listener = object : NsdManager.ResolveListener {
                    override fun onResolveFailed(serviceInfo: NsdServiceInfo, code: Int) {
                        // The isActive checks stop a late callback from resuming the coroutine
                        // after a timeout or cancellation.
                        if (cont.isActive) {
                            cont.resumeWithException(
                                IOException(context.getString(R.string.lan_nsd_error, code))
                            )
                        }
                    }
                    override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                        // On API 34 and later a service can report several addresses; before that
                        // only the single host is available.
                        val addresses = if (Build.VERSION.SDK_INT >= 34) {
                            serviceInfo.hostAddresses
                        } else {
                            listOfNotNull(serviceInfo.host)
                        }
                        val text = buildList {
                            add(key(serviceInfo))
                            addresses.forEach { address ->
                                val ip = address.hostAddress ?: return@forEach
                                // IPv6 addresses are bracketed, so fe80::1 on port 80 becomes
                                // "[fe80::1]:80".
                                val host = if (ip.contains(':')) "[$ip]" else ip
                                add("$host:${serviceInfo.port}")
                            }
                            serviceInfo.attributes.entries
                                .sortedBy { it.key }
                                .forEach { (name, raw) ->
                                    val value = raw?.let { String(it, Charsets.UTF_8) }.orEmpty()
                                        .take(256)
                                    add("$name = $value")
                                }
                        }.joinToString("\n")
                        if (cont.isActive) cont.resume(text)
                    }
                }
                nsd.resolveService(info, listener)
                // Below API 34 a cancelled resolution is not stopped, and its late result is then
                // dropped by the isActive check.
                if (Build.VERSION.SDK_INT >= 34) {
                    cont.invokeOnCancellation { runCatching { nsd.stopServiceResolution(listener) } }
                }
            }
        } ?: throw IOException(context.getString(R.string.lan_nsd_timeout))
    }
}
