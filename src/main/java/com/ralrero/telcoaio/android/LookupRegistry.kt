/*
 * Turns user input into registry lookups: classifyRdap decides whether the text is an IP, an AS
 * number or a domain, registryLookup builds an RDAP request from that, and rdapText flattens the
 * returned JSON into labelled text blocks. If the RDAP step fails for any reason other than
 * cancellation, a raw WHOIS query over a socket is tried, and if that also fails the RDAP error is
 * what surfaces. publicIpGeo separately queries a geolocation endpoint for one address and rejects
 * answers about a different address. All results are plain text blocks separated by blank lines.
 */
package com.ralrero.telcoaio.android

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.CancellationException
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Checks run in order: an IP literal wins, then digits with an optional case-insensitive "AS"
 * prefix, then a DNS name. "as65001" gives ("autnum", "65001"), while "AS4294967296" matches the
 * pattern but exceeds 32 bits and is rejected rather than tried as a domain.
 */
internal fun classifyRdap(input: String): Pair<String, String> {
    Addressing.literal(input)?.let { return "ip" to Addressing.display(it) }
    Regex("""(?i)(?:AS)?([0-9]+)""").matchEntire(input)?.let { match ->
        val value = match.groupValues[1].toLongOrNull()
        if (value != null && value in 0..4_294_967_295L) return "autnum" to value.toString()
        throw InputError(R.string.lookup_invalid_registry)
    }
    val name = dnsName(input)
    if ('.' !in name || '_' in name || name.all { it.isDigit() || it == '.' })
        throw InputError(R.string.lookup_invalid_registry)
    return "domain" to name
}

private fun JSONArray?.objects(): List<JSONObject> {
    if (this == null) return emptyList()
    return (0 until length()).mapNotNull { optJSONObject(it) }
}

private fun JSONArray?.strings(): List<String> {
    if (this == null) return emptyList()
    return (0 until length()).map { optString(it) }.filter { it.isNotBlank() }
}

internal fun rdapText(context: Context, data: JSONObject, source: String): String {
    val kind = data.optString("objectClassName")
    // A missing or different objectClassName is treated as an invalid response rather than
    // rendered.
    if (kind !in setOf("domain", "ip network", "autnum"))
        throw InputError(R.string.invalid_response)
    val fields = mutableListOf<String>()
    // Blank values are dropped, so a section appears only when the response filled it.
    fun add(label: Int, value: String) {
        if (value.isNotBlank()) fields += "${context.getString(label)}\n$value"
    }
    add(R.string.lookup_name, data.optString("ldhName").ifEmpty { data.optString("name") })
    add(R.string.lookup_handle, data.optString("handle"))
    add(R.string.lookup_status, data.optJSONArray("status").strings().joinToString(", "))
    val start = data.optString("startAddress").ifEmpty { data.optString("startAutnum") }
    val end = data.optString("endAddress").ifEmpty { data.optString("endAutnum") }
    // The range appears only when both ends exist, taken from address fields or else autnum
    // fields.
    if (start.isNotEmpty() && end.isNotEmpty()) add(R.string.lookup_range, "$start – $end")
    add(R.string.lookup_country, data.optString("country"))
    add(R.string.lookup_nameservers,
        data.optJSONArray("nameservers").objects().map { it.optString("ldhName") }
            .filter { it.isNotBlank() }.joinToString("\n"))
    add(R.string.lookup_events,
        data.optJSONArray("events").objects().mapNotNull {
            val action = it.optString("eventAction")
            // Events without a date are skipped; a blank action still yields " · date".
            it.optString("eventDate").takeIf { date -> date.isNotBlank() }?.let { date ->
                "$action · $date"
            }
        }.joinToString("\n"))
    add(R.string.lookup_entities,
        data.optJSONArray("entities").objects().mapNotNull { entity ->
            val vcard = entity.optJSONArray("vcardArray")?.optJSONArray(1)
            // Each vCard property is an array with the name at index 0 and the value at index 3,
            // so ["fn", {}, "text", "Example"] yields "Example". Without an fn entry, the handle
            // is used, and roles are prefixed, as in "registrar · Example".
            val name = (0 until (vcard?.length() ?: 0)).asSequence()
                .mapNotNull { vcard?.optJSONArray(it) }
                .firstOrNull { it.optString(0) == "fn" }
                ?.optString(3).orEmpty().ifBlank { entity.optString("handle") }
            if (name.isBlank()) null
            else listOf(entity.optJSONArray("roles").strings().joinToString(", "), name)
                .filter { it.isNotBlank() }.joinToString(" · ")
        }.joinToString("\n"))
    add(R.string.provider, "RDAP · $source")
    return fields.joinToString("\n\n")
}

internal suspend fun registryLookup(
    context: Context,
    client: OkHttpClient,
    input: String,
    endpoint: String,
    whoisServer: Pair<String, Int>,
): String {
    val (kind, key) = classifyRdap(input)
    // The type and the key are appended as two path segments after whatever path the endpoint
    // already has.
    val url = endpoint.toHttpUrl().newBuilder().addPathSegment(kind).addPathSegment(key).build()
    val request = Request.Builder()
        .url(url)
        .header("Accept", "application/rdap+json")
        .build()
    try {
        return lookupFetch(client, request) { response ->
            if (response.code == 404) throw InputError(R.string.lookup_no_registry)
            if (!response.isSuccessful)
                throw IOException(context.getString(R.string.http_status, response.code))
            // Only the first 1 MiB is read; a truncated body fails JSON parsing and goes to the
            // WHOIS path.
            rdapText(context, JSONObject(response.peekBody(1_048_576).string()), response.request.url.host)
        }
    } catch (error: CancellationException) {
        // Rethrown so that cancelling the coroutine does not start a WHOIS attempt.
        throw error
    } catch (error: Exception) {
        // Fall back to WHOIS; if that fails too, report the RDAP error.
        try {
            return socketIo({ Socket() }) { socket ->
                socket.connect(InetSocketAddress(whoisServer.first, whoisServer.second), 3_000)
                socket.soTimeout = 3_500
                // The RDAP key for an AS is a bare number, so the prefix is restored for WHOIS.
                val query = if (kind == "autnum") "AS$key" else key
                socket.getOutputStream().write("$query\r\n".toByteArray(Charsets.US_ASCII))
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(4096)
                val input = socket.getInputStream()
                while (output.size() < 32_768) {
                    // The requested length shrinks as the buffer fills, so the output never
                    // exceeds 32 KiB; reading stops at end of stream.
                    val count = input.read(buffer, 0, minOf(buffer.size, 32_768 - output.size()))
                    if (count < 0) break
                    output.write(buffer, 0, count)
                }
                val text = output.toString(Charsets.UTF_8.name()).trim()
                // An empty reply counts as failure and surfaces the original RDAP error.
                if (text.isEmpty()) throw error
                "WHOIS · ${whoisServer.first}:${whoisServer.second}\n\n$text"
            }
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (whoisError: Exception) {
            throw error
        }
    }
}

internal suspend fun publicIpGeo(
    context: Context,
    client: OkHttpClient,
    endpoint: String,
    address: String,
): String {
    val url = endpoint.toHttpUrl().newBuilder().addPathSegment(address).build()
    val request = Request.Builder()
        .url(url)
        .build()
    return lookupFetch(client, request) { response ->
        if (!response.isSuccessful)
            throw IOException(context.getString(R.string.http_status, response.code))
        val data = JSONObject(response.peekBody(65_536).string())
        val returned = Addressing.literal(data.optString("ip"))
        // A missing success flag counts as true; the echoed ip must parse and equal the requested
        // address, otherwise the response is invalid.
        if (!data.optBoolean("success", true) || returned == null ||
            !returned.contentEquals(Addressing.literal(address)))
            throw InputError(R.string.invalid_response)
        val connection = data.optJSONObject("connection")
        // A missing ASN becomes -1 and is omitted.
        val asn = connection?.optLong("asn", -1) ?: -1
        val geographyParts = listOf("country", "region", "city")
        // For example, country "Japan", blank region and city "Osaka" give "Japan / Osaka".
        val geography = geographyParts.map { data.optString(it) }
            .filter { it.isNotBlank() }.joinToString(" / ")
        val fields = mutableListOf<String>()
        if (asn > 0) fields += "ASN\nAS$asn"
        connection?.optString("org")?.takeIf { it.isNotBlank() }?.let {
            fields += "${context.getString(R.string.lookup_org)}\n$it"
        }
        connection?.optString("isp")?.takeIf { it.isNotBlank() }?.let { fields += "ISP\n$it" }
        if (geography.isNotBlank()) fields += "${context.getString(R.string.lookup_region)}\n$geography"
        // The source line is added only when some data exists, so an empty answer yields an empty
        // string.
        if (fields.isNotEmpty())
            fields += "${context.getString(R.string.lookup_geo_source)}\n${url.host}"
        fields.joinToString("\n\n")
    }
}
