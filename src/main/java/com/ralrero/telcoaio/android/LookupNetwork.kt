/*
 * Builds a plain-text report on the active network's IPv4 and IPv6 state: link addresses, default
 * routes, TCP reachability of one IPv4 and one IPv6 target, and a DNS64 check. ipv6Report reads
 * the link properties first, then starts both TCP probes and the DNS64 query concurrently with
 * async. It awaits them in a fixed order while assembling cards joined by blank lines. socketIo
 * and lookupFetch turn blocking sockets and OkHttp callbacks into cancellable suspend calls, and
 * nat64Prefix pulls a prefix out of synthesised AAAA answers.
 */
package com.ralrero.telcoaio.android

import android.content.Context
import android.net.ConnectivityManager
import android.net.DnsResolver
import android.net.Network
import android.net.RouteInfo
import android.os.Build
import android.os.CancellationSignal
import java.io.Closeable
import java.io.IOException
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CancellationException
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Runs [block] on the IO dispatcher with the resource from [open], closing it when done or when
 * the coroutine is cancelled.
 */
suspend fun <S : Closeable, T> socketIo(
    open: () -> S,
    block: (S) -> T,
): T = suspendCancellableCoroutine { continuation ->
  Dispatchers.IO.dispatch(
      EmptyCoroutineContext,
      Runnable {
        // If the coroutine was cancelled before an IO thread picked up this task, nothing is
        // opened and nothing is resumed.
        if (!continuation.isActive) return@Runnable
        val outcome = runCatching {
          open().use { socket ->
            continuation.invokeOnCancellation { runCatching { socket.close() } }
            block(socket)
          }
        }
        // An exception from open or from block resumes the caller with that exception instead of a
        // value.
        continuation.resumeWith(outcome)
      },
  )
}

suspend fun <T> lookupFetch(client: OkHttpClient, request: Request, read: (Response) -> T): T =
    suspendCancellableCoroutine { continuation ->
      val call = client.newCall(request)
      // The handler is registered before enqueue, so a cancellation at any point also cancels the
      // HTTP call.
      continuation.invokeOnCancellation { call.cancel() }
      call.enqueue(
          object : Callback {
            override fun onFailure(call: Call, e: IOException) = continuation.resumeWithException(e)

            override fun onResponse(call: Call, response: Response) {
              // The response is closed after read returns, and an exception from read reaches the
              // caller.
              continuation.resumeWith(runCatching { response.use(read) })
            }
          }
      )
    }

/**
 * The NAT64 prefix of a synthesised address of 192.0.0.170 or 192.0.0.171, or null when the
 * address does not embed one at any of the prefix lengths 96, 64, 56, 48, 40 and 32.
 */
fun nat64Prefix(bytes: ByteArray): String? {
  if (bytes.size != 16) return null
  // Lengths are tried in this order, so a /96 match wins over the shorter ones.
  for (prefixLength in listOf(96, 64, 56, 48, 40, 32)) {
    // Byte 8 holds the reserved octet for every prefix length but 96.
    val positions =
      (prefixLength / 8 until 16).filterNot { prefixLength != 96 && it == 8 }.take(4)
    val v4 = positions.map { bytes[it].toInt() and 0xff }
    if (v4.take(3) != listOf(192, 0, 0) || v4.last() !in 170..171) continue
    // For every length except 96, byte 8 must be zero, or this length is rejected.
    if (prefixLength != 96 && bytes[8] != 0.toByte()) continue
    val prefix = bytes.copyOf()
    // Everything from the prefix boundary on is zeroed, so a /96 answer keeps only its first 12
    // bytes before being displayed with the length appended.
    for (i in prefixLength / 8 until 16) prefix[i] = 0
    return "${Addressing.display(prefix)}/$prefixLength"
  }
  return null
}

/** Opens a TCP connection to port 443 of the literal address over the given network. */
private suspend fun tcpProbe(context: Context, network: Network, host: String): String =
    try {
      // A connect that takes longer than 3500 ms ends in an IOException.
      socketIo({
            network.socketFactory.createSocket()
          }) { socket ->
            socket.connect(InetSocketAddress(InetAddress.getByAddress(Addressing.literal(host)), 443), 3_500)
          }
      // This line is reached only after connect succeeds.
      context.getString(R.string.lookup_reachable)
    } catch (e: IOException) {
      // Only an IOException becomes a failure card; any other exception propagates.
      context.getString(R.string.lookup_failed, e.message.orEmpty())
    }

private suspend fun dns64Answers(network: Network): List<InetAddress> =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // On API 29 and above, DnsResolver queries the given network, skipping the cache lookup, and
      // runs its callbacks directly on the resolver's thread.
      suspendCancellableCoroutine { continuation ->
        val signal = CancellationSignal()
        continuation.invokeOnCancellation { signal.cancel() }
        DnsResolver.getInstance()
            .query(
                network,
                "ipv4only.arpa",
                DnsResolver.TYPE_AAAA,
                DnsResolver.FLAG_NO_CACHE_LOOKUP,
                Runnable::run,
                signal,
                object : DnsResolver.Callback<List<InetAddress>> {
                  override fun onAnswer(answer: List<InetAddress>, rcode: Int) {
                    // A nonzero rcode becomes a DnsStatus exception, which the dns64 block turns
                    // into a failure card.
                    if (rcode == 0) continuation.resume(answer)
                    else continuation.resumeWithException(DnsStatus(rcode))
                  }

                  override fun onError(error: DnsResolver.DnsException) = continuation.resumeWithException(error)
                },
            )
      }
    } else {
      // On older releases a blocking, network-bound lookup runs on the IO dispatcher without a
      // cancellation handler.
      suspendCancellableCoroutine { continuation ->
        Dispatchers.IO.dispatch(
            EmptyCoroutineContext,
            Runnable {
              continuation.resumeWith(runCatching { network.getAllByName("ipv4only.arpa").toList() })
            },
        )
      }
    }

suspend fun ipv6Report(context: Context): String = coroutineScope {
  val manager = context.getSystemService(ConnectivityManager::class.java)
  // A missing network or missing link properties are both reported as offline through an
  // IOException.
  val network = manager.activeNetwork ?: throw IOException(context.getString(R.string.lookup_offline))
  val properties =
    manager.getLinkProperties(network)
      ?: throw IOException(context.getString(R.string.lookup_offline))
  val addresses = properties.linkAddresses.map { it.address }
  val globalV6 =
    addresses.filterIsInstance<Inet6Address>().filter { it.address[0].toInt() and 0xe0 == 0x20 }
  val none = context.getString(R.string.lookup_none)

  // System properties can replace both probe targets.
  val ipv4Target = System.getProperty("telcoaio.ipv4Probe") ?: "1.1.1.1"
  val ipv6Target = System.getProperty("telcoaio.ipv6Probe") ?: "2606:4700:4700::1111"
  val ipv4Probe = async { tcpProbe(context, network, ipv4Target) }
  val ipv6Probe = async { tcpProbe(context, network, ipv6Target) }
  val dns64 = async {
    try {
      dns64Answers(network).mapNotNull { nat64Prefix(it.address) }.distinct().joinToString().ifEmpty { none }
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      context.getString(R.string.lookup_failed, e.message.orEmpty())
    }
  }

  fun yes(value: Boolean) = context.getString(if (value) R.string.lookup_yes else R.string.lookup_no)

  val cards = buildList {
    add(
      context.getString(R.string.lookup_ipv4_addresses) +
        "\n" +
        addresses
          .filterIsInstance<Inet4Address>()
          .joinToString { Addressing.display(it.address) }
          .ifEmpty { none }
    )
    add(
      context.getString(R.string.lookup_global_v6) +
        "\n" +
        globalV6.joinToString { Addressing.display(it.address) }.ifEmpty { none }
    )
    // A default route counts as IPv4 or IPv6 by the address family of its destination.
    val routes = properties.routes.filter(RouteInfo::isDefaultRoute)
    add(
      context.getString(R.string.lookup_default_routes) +
        "\n" +
        "IPv4 · ${yes(routes.any { it.destination.address is Inet4Address })}\n" +
        "IPv6 · ${yes(routes.any { it.destination.address is Inet6Address })}"
    )
    // The probes are already running in parallel, so awaiting them in order only fixes the order
    // of the cards.
    add("TCP $ipv4Target:443\n" + ipv4Probe.await())
    add("TCP [$ipv6Target]:443\n" + ipv6Probe.await())
    add("DNS64 · ipv4only.arpa\n" + dns64.await())
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      // On API 30 and above, this card adds the NAT64 prefix the platform itself detected, or the
      // none text.
      add(context.getString(R.string.lookup_platform_nat64) + "\n" + (properties.nat64Prefix?.toString() ?: none))
    }
  }
  cards.joinToString("\n\n")
}
