/*
 * Stand-in for the device's NSD (mDNS/DNS-SD) service under Robolectric. Robolectric's own
 * ShadowNsdManager keeps registrations and listeners but finds nothing; this one answers discovery
 * and resolution from the services registered with NsdManager.registerService on the same device,
 * and reports a service lost when it is unregistered. Configured in robolectric.properties.
 */
package com.ralrero.telcoaio.android

import android.net.Network
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNsdManager

@Implements(NsdManager::class)
class NsdStandIn : ShadowNsdManager() {
    private val main = Handler(Looper.getMainLooper())

    private fun sameType(a: String, b: String) = a.trim('.').equals(b.trim('.'), ignoreCase = true)

    private fun found(type: String, executor: Executor, listener: NsdManager.DiscoveryListener) = executor.execute {
        synchronized(registered) { registered.values.toList() }.filter { sameType(it.serviceType, type) }.forEach { service ->
            listener.onServiceFound(NsdServiceInfo().apply { serviceName = service.serviceName; serviceType = service.serviceType.trim('.') + "." })
        }
    }

    @Implementation
    override fun registerService(info: NsdServiceInfo, protocol: Int, listener: NsdManager.RegistrationListener) {
        synchronized(registered) { registered[listener] = info }
        super.registerService(info, protocol, listener)
    }

    @Implementation
    override fun unregisterService(listener: NsdManager.RegistrationListener) {
        synchronized(registered) { registered.remove(listener) }
        super.unregisterService(listener)
    }

    @Implementation
    override fun discoverServices(type: String, protocol: Int, listener: NsdManager.DiscoveryListener) {
        super.discoverServices(type, protocol, listener)
        found(type, { main.post(it) }, listener)
    }

    @Implementation
    override fun discoverServices(type: String, protocol: Int, network: Network?, executor: Executor, listener: NsdManager.DiscoveryListener) {
        super.discoverServices(type, protocol, network, executor, listener)
        found(type, executor, listener)
    }

    @Implementation
    override fun resolveService(info: NsdServiceInfo, listener: NsdManager.ResolveListener) {
        val service = synchronized(registered) { registered.values.firstOrNull { it.serviceName == info.serviceName && sameType(it.serviceType, info.serviceType) } }
        main.post {
            if (service == null) listener.onResolveFailed(info, NsdManager.FAILURE_INTERNAL_ERROR)
            else listener.onServiceResolved(NsdServiceInfo().apply {
                serviceName = service.serviceName
                serviceType = "." + service.serviceType.trim('.')
                port = service.port
                hostAddresses = service.hostAddresses
                service.attributes.forEach { (key, value) -> setAttribute(key, value?.let { String(it, Charsets.UTF_8) }) }
            })
        }
    }

    companion object {
        /** What is registered on the device, across NsdManager instances. */
        val registered = linkedMapOf<NsdManager.RegistrationListener, NsdServiceInfo>()
    }
}
