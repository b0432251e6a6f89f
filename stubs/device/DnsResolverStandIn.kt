/*
 * Stand-in for the device's DNS resolver (android.net.DnsResolver) under Robolectric, where the
 * phone's native resolver is absent: query() sends a real DNS query (dnsjava) for the name and
 * type to the DNS servers in that network's LinkProperties (DeviceStandIns gives the stub nsd,
 * 127.0.0.1), then answers the callback through the executor with the addresses and the rcode, or
 * with onError when no server can be reached. Configured in robolectric.properties.
 */
package com.ralrero.telcoaio.android

import android.net.ConnectivityManager
import android.net.DnsResolver
import android.net.Network
import android.os.CancellationSignal
import java.io.IOException
import java.net.InetAddress
import java.util.concurrent.Executor
import kotlin.concurrent.thread
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.xbill.DNS.AAAARecord
import org.xbill.DNS.ARecord
import org.xbill.DNS.DClass
import org.xbill.DNS.Message
import org.xbill.DNS.Name
import org.xbill.DNS.Record
import org.xbill.DNS.Section
import org.xbill.DNS.SimpleResolver

@Implements(DnsResolver::class)
class DnsResolverStandIn {
    @Implementation
    fun query(network: Network, domain: String, type: Int, flags: Int, executor: Executor, signal: CancellationSignal?, callback: DnsResolver.Callback<in List<InetAddress>>) {
        val servers = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java).getLinkProperties(network)?.dnsServers.orEmpty()
        val question = Message.newQuery(Record.newRecord(Name.fromString(domain, Name.root), type, DClass.IN))
        // The phone's resolver answers asynchronously; so does this one.
        thread(isDaemon = true) {
            var failure = IOException("No DNS server on $network")
            for (server in servers) {
                val answer = try { SimpleResolver(server).send(question) } catch (e: IOException) { failure = e; continue }
                val addresses = answer.getSection(Section.ANSWER).mapNotNull { (it as? AAAARecord)?.address ?: (it as? ARecord)?.address }
                if (signal?.isCanceled != true) executor.execute { callback.onAnswer(addresses, answer.rcode) }
                return@thread
            }
            if (signal?.isCanceled != true) executor.execute { callback.onError(DnsResolver.DnsException(DnsResolver.ERROR_SYSTEM, failure)) }
        }
    }
}
