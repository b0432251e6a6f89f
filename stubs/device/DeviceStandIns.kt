/*
 * Stand-in for the phone's own network parts while Robolectric hosts the app: an active Wi-Fi
 * network whose link is the host side of the test network that stubs/start builds (veth tlan0,
 * 10.77.0.1/24, gateway 10.77.0.2, DNS on this machine), the Wi-Fi connection details, and a few
 * services registered with the device's NSD service (see NsdStandIn). The README's start and the
 * tests call install().
 */
package com.ralrero.telcoaio.android

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.RouteInfo
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import androidx.test.core.app.ApplicationProvider
import java.net.InetAddress
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowWifiInfo

object DeviceStandIns {
    const val INTERFACE = "tlan0"
    const val HOST = "10.77.0.1"
    const val GATEWAY = "10.77.0.2"

    fun install(context: Context = ApplicationProvider.getApplicationContext(), wifi: Boolean = true) {
        val manager = context.getSystemService(ConnectivityManager::class.java)
        val connectivity = shadowOf(manager)
        val type = if (wifi) ConnectivityManager.TYPE_WIFI else ConnectivityManager.TYPE_MOBILE
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED))
        val network = manager.activeNetwork!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(if (wifi) NetworkCapabilities.TRANSPORT_WIFI else NetworkCapabilities.TRANSPORT_CELLULAR)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        connectivity.setNetworkCapabilities(network, capabilities)
        connectivity.setLinkProperties(network, LinkProperties().apply {
            interfaceName = INTERFACE
            addLinkAddress(LinkAddress(InetAddress.getByName(HOST), 24))
            addRoute(RouteInfo(IpPrefix(InetAddress.getByName("0.0.0.0"), 0), InetAddress.getByName(GATEWAY), INTERFACE))
            setDnsServers(listOf(InetAddress.getByName("127.0.0.1")))
            mtu = 1500
        })
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setSSID("\"TelcoAIO Lab\"")
        shadowOf(info).setBSSID("02:77:00:00:00:02")
        shadowOf(info).setRssi(-52)
        shadowOf(info).setFrequency(5180)
        shadowOf(info).setLinkSpeed(433)
        shadowOf(context.getSystemService(WifiManager::class.java)).setConnectionInfo(info)
        register(context, "Stub web site", "_http._tcp", 8080, mapOf("path" to "/site/"))
        register(context, "Stub TLS site", "_https._tcp", 443, mapOf("path" to "/"))
    }

    /** Registers a service on this machine with the device's NSD service, as an app on the LAN would. */
    fun register(context: Context, name: String, type: String, port: Int, attributes: Map<String, String> = emptyMap()): NsdManager.RegistrationListener {
        val info = NsdServiceInfo().apply {
            serviceName = name
            serviceType = type
            this.port = port
            hostAddresses = listOf(InetAddress.getByName("127.0.0.1"))
            attributes.forEach { (key, value) -> setAttribute(key, value) }
        }
        val listener = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(info: NsdServiceInfo) = Unit
            override fun onRegistrationFailed(info: NsdServiceInfo, code: Int) = Unit
            override fun onServiceUnregistered(info: NsdServiceInfo) = Unit
            override fun onUnregistrationFailed(info: NsdServiceInfo, code: Int) = Unit
        }
        context.getSystemService(NsdManager::class.java).registerService(info, NsdManager.PROTOCOL_DNS_SD, listener)
        return listener
    }

    fun application(): Application = ApplicationProvider.getApplicationContext()
}
