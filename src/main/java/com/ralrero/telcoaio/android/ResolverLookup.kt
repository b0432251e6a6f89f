/*
 * Runs DNS lookups against a chosen resolver, formats the answers as text and times several
 * resolvers in parallel. run picks a resolver from the query, calls resolve, then filters and
 * formats the records; it turns DNS status errors into readable IO errors. resolve sends a UDP
 * packet when the endpoint is a literal address, and otherwise an HTTPS request in JSON or wire
 * format, then parses the reply. benchmark calls resolve three times for each resolver, all
 * concurrently, and ranks the resolvers by mean time.
 */
package com.ralrero.telcoaio.android

import android.content.Context
import java.io.IOException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.CancellationException

class ResolverLookup(private val context: Context, client: OkHttpClient, private val googleEndpoint: String) {
    /**
     * Copy of the given client that does not follow redirects between HTTPS and HTTP, and
     * otherwise shares its settings.
     */
    private val dnsClient = client.newBuilder().followSslRedirects(false).build()
    /**
     * "default" reuses the stored default entry but swaps in googleEndpoint; "custom" is built
     * from the query, and any other unknown key throws InputError.
     */
    private fun resolver(query: Query) = when (query.resolver) {"default" -> lookupResolvers.getValue("default").copy(endpoint = googleEndpoint); "custom" -> customResolver(query.customResolver); else -> lookupResolvers[query.resolver] ?: throw InputError(R.string.lookup_invalid_resolver)}
    /**
     * Reverse lookups keep only PTR records (type 12) and report NXDOMAIN (code 3) as no answer.
     * Every other status becomes an IOException, named for 2, 3 and 5. Timing starts after the
     * resolver is chosen.
     */
    suspend fun run(query: Query, name: String, type: String): String { val resolver = resolver(query); val started = System.nanoTime(); return try { val records = resolve(resolver, name, type).filter { query.tool != Tool.REVERSE || it.type == 12 }; if (records.isEmpty()) context.getString(R.string.dns_no_answer) else "${resolver.name} · ${millis(System.nanoTime() - started)}\n\n" + records.joinToString("\n\n") { "${it.name}   ${Diagnostics.recordTypes[it.type] ?: "TYPE${it.type}"}   TTL ${it.ttl}\n${it.data}" } } catch (error: DnsStatus) { if (error.code == 3 && query.tool == Tool.REVERSE) context.getString(R.string.dns_no_answer) else throw IOException("${context.getString(R.string.dns_status, error.code)} ${when(error.code){2 -> "(SERVFAIL)"; 3 -> "(NXDOMAIN)"; 5 -> "(REFUSED)"; else -> ""}}") } }
    /**
     * The type name maps back to its code by reverse search of recordTypes. In JSON mode a missing
     * Answer array gives an empty list. Wire replies need the Content-Type
     * application/dns-message, ignoring parameters. peekBody reads at most 65536 bytes, so the
     * size check rejects bodies of 65536 bytes or more. decodeDns also gets the sent packet.
     */
    suspend fun resolve(server: Resolver, name: String, type: String): List<DnsRecord> { val typeCode = Diagnostics.recordTypes.entries.firstOrNull { it.value == type }?.key ?: throw InputError(R.string.invalid_domain); val literal = Addressing.literal(server.endpoint); val packet = DnsTransport.question(name, typeCode, literal != null); if (literal != null) return DnsTransport.udp(packet, literal, server.udpPort); val base = server.endpoint.toHttpUrl(); val request = if (server.json) Request.Builder().url(base.newBuilder().addQueryParameter("name", name).addQueryParameter("type", type).build()).header("Accept", "application/dns-json").build() else Request.Builder().url(base).post(packet.encode().toRequestBody("application/dns-message".toMediaType())).header("Accept", "application/dns-message").build(); return lookupFetch(dnsClient, request) { response -> if (!response.isSuccessful) throw IOException(context.getString(R.string.http_status, response.code)); if (server.json) { val root = JSONObject(response.peekBody(131072).string()); val status = root.getInt("Status"); if (status != 0) throw DnsStatus(status); if (root.optBoolean("TC")) throw DnsTruncated(); val answers = root.optJSONArray("Answer"); val count = answers?.length() ?: 0; List(count) { index -> val item = answers!!.getJSONObject(index); DnsRecord(item.getString("name"), item.getInt("type"), item.getLong("TTL"), item.getString("data")) } } else { if (!response.header("Content-Type").orEmpty().substringBefore(';').trim().equals("application/dns-message", ignoreCase = true)) throw InputError(R.string.invalid_response); val bytes = response.peekBody(65536).bytes(); if (bytes.size > 65535) throw InputError(R.string.invalid_response); decodeDns(bytes, packet) } } }
    /**
     * Only attempts that return an A record (type 1) within 3400 ms count, and error keeps the
     * last failure. Cancellation is rethrown so the scope can stop. With times of 20 and 30 ms the
     * line shows 2/3, min 20 and mean 25; resolvers with no timing sort last.
     */
    suspend fun benchmark(name: String, servers: List<Resolver> = lookupResolvers.values.toList()): String = coroutineScope { servers.map { resolver -> async { val times = ArrayList<Long>(); var error: String? = null; repeat(3) { val started = System.nanoTime(); try { val records = withTimeoutOrNull(3400L) { resolve(resolver, name, "A") }; if (records == null) error = context.getString(R.string.timeout) else if (records.none { it.type == 1 }) error = context.getString(R.string.dns_no_answer) else times.add(System.nanoTime() - started) } catch (cause: Exception) { if (cause is CancellationException) throw cause; error = cause.message ?: cause.javaClass.simpleName } }; val average = times.takeIf { it.isNotEmpty() }?.average()?.toLong(); average to "${resolver.name} · ${times.size}/3\n${average?.let { context.getString(R.string.lookup_benchmark_times, millis(times.min()), millis(it)) } ?: error.orEmpty()}" } }.awaitAll().sortedBy { it.first ?: Long.MAX_VALUE }.joinToString("\n\n") { it.second } }
}
