/*
 * Turns the system's view of the active network into label-and-value rows, pairing string resource
 * ids with text, for display. The current() method reads a single snapshot of the active network.
 * The watch() method uses the system's callbacks only as a trigger to read current() again. Other
 * methods collect rows for Wi-Fi, link details, network interfaces and the device itself, so no
 * method depends on another having been called first. In every row list, the value is a plain
 * string and the key is a string resource id.
 */
package com.ralrero.telcoaio.android

import android.app.ActivityManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import android.os.StatFs
import android.text.format.Formatter
import java.net.Inet4Address
import java.net.NetworkInterface
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/** Reads the active network link, plus Wi-Fi, interface and device details. */
class LanNetwork(context: Context) {

    private val app = context.applicationContext
    /**
     * requireNotNull throws at construction if the platform returns no ConnectivityManager, so the
     * methods below can use cm without null checks.
     */
    private val cm = requireNotNull(app.getSystemService(ConnectivityManager::class.java))

    /**
     * Returns null if there is no active network, or if either lookup for it returns null.
     */
    fun current(): LanLink? {
        val network = cm.activeNetwork ?: return null
        val properties = cm.getLinkProperties(network) ?: return null
        val capabilities = cm.getNetworkCapabilities(network) ?: return null
        return LanLink(network, properties, capabilities)
    }

    /**
     * Pushes a fresh [LanLink] whenever the phone moves between networks, or whatever it knows
     * about the current one changes.
     */
    fun watch(): Flow<LanLink?> = callbackFlow {
        // Each callback sends only Unit and ignores its arguments, because the map step below
        // rebuilds the whole state through current().
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) { trySend(Unit) }
            override fun onLost(network: Network) { trySend(Unit) }
            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                trySend(Unit)
            }
            override fun onLinkPropertiesChanged(network: Network, properties: LinkProperties) {
                trySend(Unit)
            }
        }
        // The conflate step after this builder merges a burst of callbacks into one read, and
        // distinctUntilChanged drops a result equal to the previous one.
        cm.registerDefaultNetworkCallback(callback)
        // Sends one signal straight away, so a collector gets the current state before any
        // callback fires.
        trySend(Unit)
        // Unregisters the callback when the collector cancels or the flow closes.
        awaitClose { cm.unregisterNetworkCallback(callback) }
    }
        .conflate()
        .map { current() }
        .distinctUntilChanged()

    /** Wi-Fi link details. The SSID and BSSID are only read when [includeIdentity] is set. */
    fun wifi(includeIdentity: Boolean): List<Pair<Int, String>> {
        // Returns an empty list if there is no WifiManager or no connection info.
        val wm = app.getSystemService(WifiManager::class.java) ?: return emptyList()
        @Suppress("DEPRECATION")
        val info = wm.connectionInfo ?: return emptyList()
        val rows = mutableListOf<Pair<Int, String>>()
        if (includeIdentity) {
            @Suppress("DEPRECATION")
            info.ssid
                ?.removeSurrounding("\"")
                ?.takeUnless { it.isBlank() || it.equals(WifiManager.UNKNOWN_SSID, ignoreCase = true) }
                ?.let { rows += R.string.lan_ssid to it }
            @Suppress("DEPRECATION")
            info.bssid
                ?.takeUnless {
                    // A blank BSSID or either fixed placeholder address counts as unknown, so no
                    // row is added for it.
                    it.isBlank() ||
                        it.equals("02:00:00:00:00:00", ignoreCase = true) ||
                        it.equals("00:00:00:00:00:00", ignoreCase = true)
                }
                ?.let { rows += R.string.lan_bssid to it }
        }
        // Only readings from -126 to -1 are shown. For example, -65 becomes "-65 dBm", while 0 or
        // -127 is left out.
        if (info.rssi in -126..-1) rows += R.string.lan_signal to "${info.rssi} dBm"
        if (info.frequency > 0) rows += R.string.lan_frequency to "${info.frequency} MHz"
        if (info.linkSpeed > 0) rows += R.string.lan_speed to "${info.linkSpeed} Mbps"
        return rows
    }

    fun details(context: Context, link: LanLink): List<Pair<Int, String>> {
        val rows = mutableListOf<Pair<Int, String>>()
        rows += R.string.lan_transport to link.transports(context)

        val validated = link.capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        rows += R.string.lan_status to context.getString(
            if (validated) R.string.lan_online else R.string.lan_unvalidated,
        )

        link.properties.interfaceName?.let { rows += R.string.lan_interface to it }

        rows += R.string.lan_addresses to link.properties.linkAddresses.joinToString("\n") {
            "${it.address.hostAddress}/${it.prefixLength}"
        }
        rows += R.string.lan_gateways to link.gateway.joinToString("\n")
        rows += R.string.lan_dns to link.properties.dnsServers
            .mapNotNull { it.hostAddress }
            .joinToString("\n")

        // Private DNS is only checked on API 28 and later. When it is active but has no server
        // name, the generic active label is shown instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && link.properties.isPrivateDnsActive) {
            rows += R.string.lan_private_dns to (
                link.properties.privateDnsServerName ?: context.getString(R.string.lan_active)
                )
        }
        // The MTU is read only on API 29 and later, and a value of 0 or less adds no row.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && link.properties.mtu > 0) {
            rows += R.string.lan_mtu to link.properties.mtu.toString()
        }

        // Only the first IPv4 address is used for the mask. If Addressing.subnet or its netmask is
        // null, no row is added.
        link.properties.linkAddresses
            .firstOrNull { it.address is Inet4Address }
            ?.let { address ->
                Addressing.subnet("${address.address.hostAddress}/${address.prefixLength}")
                    ?.netmask
                    ?.let { rows += R.string.mask to it }
            }

        // Drops rows whose value is blank. For example, an empty gateway list joins to "" and is
        // removed.
        return rows.filter { it.second.isNotBlank() }
    }

    /** Every interface that is up and has an address on it, loopback excluded. */
    fun interfaces(): List<String> = runCatching {
        // Any exception from the interface lookup turns the result into an empty list, and a null
        // enumeration is treated as empty.
        NetworkInterface.getNetworkInterfaces()
            ?.toList()
            .orEmpty()
            .filter { it.isUp && !it.isLoopback }
            .sortedBy { it.name }
            .mapNotNull { nic ->
                val lines = nic.interfaceAddresses.mapNotNull { address ->
                    address.address?.hostAddress?.let { ip ->
                        "$ip/${address.networkPrefixLength}"
                    }
                }
                lines.takeIf { it.isNotEmpty() }?.let { listOf(nic.name).plus(it).joinToString("\n") }
            }
    }.getOrDefault(emptyList())

    @Suppress("DEPRECATION")
    fun device(context: Context): List<Pair<Int, String>> {
        val rows = mutableListOf<Pair<Int, String>>()

        val display = context.resources.displayMetrics
        rows += R.string.lan_device to "${Build.MANUFACTURER} ${Build.MODEL} · Android ${Build.VERSION.RELEASE}"
        rows += R.string.lan_screen to "${display.widthPixels} × ${display.heightPixels} · ${display.densityDpi} dpi"
        rows += R.string.lan_cpu to Build.SUPPORTED_ABIS.joinToString()

        // getMemoryInfo fills this object in place. If there is no ActivityManager, totalMem stays
        // 0 and the memory row is skipped.
        ActivityManager.MemoryInfo()
            .also { context.getSystemService(ActivityManager::class.java)?.getMemoryInfo(it) }
            .takeIf { it.totalMem > 0 }
            ?.let { rows += R.string.lan_memory to Formatter.formatFileSize(context, it.totalMem) }

        // Storage is measured on the filesystem that holds filesDir, with the available size first
        // and the total second in the formatted text.
        StatFs(context.filesDir.path).let { fs ->
            rows += R.string.lan_storage to context.getString(
                R.string.lan_space,
                Formatter.formatFileSize(context, fs.availableBytes),
                Formatter.formatFileSize(context, fs.totalBytes),
            )
        }
        return rows
    }
}
