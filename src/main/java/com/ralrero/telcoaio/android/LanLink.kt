/*
 * Wraps one Android network together with its link properties and capabilities. From these it
 * derives whether the link is Wi-Fi or Ethernet, its first private IPv4 address, its default-route
 * gateways and a readable list of transports.
 */
package com.ralrero.telcoaio.android

import android.content.Context
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import java.net.Inet4Address

data class LanLink(
    val network: Network,
    val properties: LinkProperties,
    val capabilities: NetworkCapabilities,
) {
    val isLocal get() = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)

    val ipv4: LinkAddress?
        get() = properties.linkAddresses.firstOrNull { address ->
            val host = address.address
            // Only addresses accepted by LanSweep.privateAddress qualify, so a link with none of
            // them yields null.
            host is Inet4Address && LanSweep.privateAddress(host.address)
        }

    /**
     * Only default routes count, and routes whose gateway is null are dropped, so the list can be
     * empty.
     */
    val gateway: List<String>
        get() = properties.routes.filter { it.isDefaultRoute }
            .mapNotNull { it.gateway?.hostAddress }

    /**
     * Labels follow this fixed order, so a VPN over Wi-Fi gives "Wi-Fi, VPN". No matching
     * transport gives an empty string, and only the cellular label is localized.
     */
    fun transports(context: Context): String = listOf(
        NetworkCapabilities.TRANSPORT_WIFI to "Wi-Fi",
        NetworkCapabilities.TRANSPORT_CELLULAR to context.getString(R.string.lan_cellular),
        NetworkCapabilities.TRANSPORT_ETHERNET to "Ethernet",
        NetworkCapabilities.TRANSPORT_VPN to "VPN",
        NetworkCapabilities.TRANSPORT_BLUETOOTH to "Bluetooth",
    ).filter { capabilities.hasTransport(it.first) }
        .joinToString(", ") { it.second }
}
