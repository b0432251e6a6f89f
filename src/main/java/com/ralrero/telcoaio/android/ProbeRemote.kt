/*
 * Runs remote network measurements: a ping from probes in ten cities through a measurement API, an
 * IP geolocation lookup, and a download and upload speed test with latency sampling. Every request
 * goes through fetch, which turns an OkHttp async call into a suspending call and rejects
 * non-success statuses; json adds a 1 MiB cap and JSON parsing on top of it. global creates a
 * measurement and then polls it. speed takes idle latency samples and then runs loaded download
 * and upload stages. Both report progress through an emit callback, and the only state shared
 * between calls is the HTTP client and the constructor settings.
 */
package com.ralrero.telcoaio.android

import android.os.SystemClock
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * Base URLs can be overridden through system properties, pollMs is the wait between polls, and
 * transferSizes are the byte counts each speed stage transfers in order.
 */
class ProbeRemote(
    private val http: OkHttpClient = OkHttpClient.Builder()
        .callTimeout(25, TimeUnit.SECONDS)
        .build(),
    private val globalBase: HttpUrl = (System.getProperty("telcoaio.globalBase") ?: "https://api.globalping.io/v1/").toHttpUrl(),
    private val speedBase: HttpUrl = (System.getProperty("telcoaio.speedBase") ?: "https://speed.cloudflare.com/").toHttpUrl(),
    private val pollMs: Long = 1_000L,
    private val transferSizes: List<Int> = listOf(100_000, 1_000_000, 5_000_000),
) {
    /**
     * consume runs on OkHttp's callback thread inside response.use, so the body is closed whether
     * consume returns or throws, and any exception resumes the coroutine with that exception.
     */
    private suspend fun <T> fetch(request: Request, consume: (Response) -> T): T =
        suspendCancellableCoroutine { cont ->
            val call = http.newCall(request)
            // Cancelling the coroutine cancels the HTTP call, so an abandoned test stops its
            // transfer.
            cont.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    cont.resumeWithException(e)
                }
                override fun onResponse(call: Call, response: Response) {
                    try {
                        val value = response.use {
                            if (!it.isSuccessful) throw IOException("HTTP ${it.code} ${it.message}")
                            consume(it)
                        }
                        cont.resume(value)
                    } catch (e: Exception) {
                        cont.resumeWithException(e)
                    }
                }
            })
        }

    // Parses the body as JSON, refusing anything larger than 1 MiB.
    private suspend fun json(request: Request): JSONObject = fetch(request) { response ->
        val source = response.body?.source() ?: throw IOException("Empty HTTP response")
        // request(1_048_577) is true only when more than 1 MiB is available, so a body of exactly
        // 1,048,576 bytes passes and one byte more fails.
        if (source.request(1_048_577L)) throw IOException("Response exceeds 1 MiB")
        JSONObject(source.readUtf8())
    }

    /**
     * Polls up to 60 times, pollMs apart, and passes every row found so far to emit on each poll.
     * It returns on finished with at least one row. finished with no rows, any status other than
     * in-progress, or 60 polls without finishing throw InputError; with the default 1000 ms that
     * is about 59 seconds of waiting plus request time.
     */
    suspend fun global(target: String, emit: (List<GlobalRow>) -> Unit) {
        val cities = listOf(
            "San Jose" to "US", "Ashburn" to "US", "Shanghai" to "CN", "Mumbai" to "IN",
            "Frankfurt" to "DE", "Singapore" to "SG", "Sao Paulo" to "BR", "Lagos" to "NG",
            "London" to "GB", "Sydney" to "AU",
        )
        val locations = JSONArray()
        cities.forEach { (city, country) -> locations.put(JSONObject().put("country", country).put("city", city)) }
        // limit equals the city count, so one probe is requested per listed city, each sending 10
        // packets.
        val payload = JSONObject()
            .put("type", "ping")
            .put("target", probeHost(target))
            .put("limit", cities.size)
            .put("measurementOptions", JSONObject().put("packets", 10))
            .put("locations", locations)
        val createUrl = globalBase.newBuilder().addPathSegment("measurements").build()
        val created = json(
            Request.Builder().url(createUrl).header("Accept", "application/json")
                .post(payload.toString().toRequestBody("application/json".toMediaType())).build(),
        )
        val id = created.getString("id")
        // The id must be 1 to 80 letters, digits, underscores or hyphens before it becomes a path
        // segment of the result URL.
        if (!id.matches(Regex("[A-Za-z0-9_-]{1,80}"))) throw InputError(R.string.invalid_response)
        val resultUrl = createUrl.newBuilder().addPathSegment(id).build()
        // Poll the measurement until it finishes, emitting partial rows each time.
        repeat(60) { attempt ->
            if (attempt > 0) delay(pollMs)
            val result = json(Request.Builder().url(resultUrl).build())
            // A poll answer carrying a different id is treated as an invalid response.
            if (result.getString("id") != id) throw InputError(R.string.invalid_response)
            val results = result.optJSONArray("results") ?: JSONArray()
            val rows = ArrayList<GlobalRow>()
            for (index in 0 until results.length()) {
                val row = results.getJSONObject(index)
                // Results missing a probe or result object are skipped, so rows can be fewer than
                // results.
                val probe = row.optJSONObject("probe") ?: continue
                val measure = row.optJSONObject("result") ?: continue
                val stats = measure.optJSONObject("stats")
                // optDouble gives NaN for a missing key, so a missing stats object, a missing key
                // or a non-finite value all become null.
                fun stat(name: String): Double? =
                    stats?.optDouble(name)?.takeIf { it.isFinite() }
                rows += GlobalRow(
                    site = listOf("city", "country", "network").mapNotNull { key ->
                        probe.optString(key).takeIf { it.isNotEmpty() }
                    }.joinToString(" · "),
                    ip = measure.optString("resolvedAddress"),
                    status = measure.optString("status"),
                    avg = stat("avg"), min = stat("min"), max = stat("max"), loss = stat("loss"),
                )
            }
            // Rows are emitted before the status check, so the last rows still reach the caller
            // when the status then causes a throw.
            emit(rows)
            when (result.getString("status")) {
                "finished" -> return if (rows.isNotEmpty()) Unit else throw InputError(R.string.probe_remote_failed)
                "in-progress" -> Unit
                else -> throw InputError(R.string.probe_remote_failed)
            }
        }
        throw InputError(R.string.timeout)
    }

    /**
     * Returns null when publicProbeIp rejects the address, the lookup reports no success, or the
     * coordinates are out of range. Network and HTTP errors propagate from json.
     */
    suspend fun geo(ip: String): ProbePlace? {
        if (!publicProbeIp(ip)) return null
        val request = Request.Builder().url((System.getProperty("telcoaio.geoEndpoint") ?: "https://ipwho.is/").toHttpUrl().newBuilder().addPathSegment(ip).build()).build()
        val data = json(request)
        if (!data.optBoolean("success")) return null
        // A missing coordinate reads as NaN, which fails the range check below and gives null.
        val lat = data.optDouble("latitude")
        val lon = data.optDouble("longitude")
        if (lat !in -90.0..90.0 || lon !in -180.0..180.0) return null
        return ProbePlace(
            listOf(data.optString("city"), data.optString("country")).filter { it.isNotEmpty() }.joinToString(", "),
            lat, lon,
        )
    }

    // Returns the byte count and the elapsed time in milliseconds.
    private suspend fun transfer(up: Boolean, bytes: Int): Pair<Long, Double> {
        // Left as a builder so the download branch can add the bytes query parameter before
        // url.build().
        val url = speedBase.newBuilder().addPathSegment(if (up) "__up" else "__down")
        val request = Request.Builder()
            .header("Cache-Control", "no-store")
            .header("Accept-Encoding", "identity")
            .apply {
                // Upload posts a zero-filled body of the requested size, and download stays a GET
                // that asks for that size.
                if (up) post(ByteArray(bytes).toRequestBody("application/octet-stream".toMediaType()))
                else url.addQueryParameter("bytes", bytes.toString())
            }
            .url(url.build()).build()
        // Timing starts before the call is enqueued, so elapsed includes connection and server
        // time as well as the payload.
        val start = SystemClock.elapsedRealtimeNanos()
        val count = fetch(request) { response ->
            var total = 0L
            // An upload's response body is capped at 64 KiB. A download may not exceed the
            // requested size, and the check below also requires an exact match, so 999,000 of
            // 1,000,000 bytes fails.
            val maxBytes = if (up) 64L * 1024 else bytes.toLong()
            response.body?.byteStream()?.use { input ->
                val buffer = ByteArray(32 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read == -1) break
                    total += read
                    if (total > maxBytes) throw IOException("Unexpected transfer size")
                }
            }
            if (!up && total != bytes.toLong()) throw IOException("Incomplete transfer: $total / $bytes")
            // For uploads the count is the bytes sent, not the size of the response.
            if (up) bytes.toLong() else total
        }
        // Converts nanoseconds to milliseconds, with a floor of 1 ns so later rates never divide
        // by zero; 250,000,000 ns gives 250.0.
        val elapsed = (SystemClock.elapsedRealtimeNanos() - start).coerceAtLeast(1L).toDouble() / 1e6
        return count to elapsed
    }

    /**
     * A latency sample is the elapsed time of a zero-byte download, and an IOException becomes a
     * null sample instead of ending the test.
     */
    private suspend fun latency(): Double? = try {
        transfer(false, 0).second
    } catch (_: IOException) {
        null
    }

    suspend fun speed(emit: (SpeedReading) -> Unit) {
        // Warm-up request whose time is discarded; a failure here propagates out of speed, unlike
        // the latency samples that follow.
        transfer(false, 0)
        val values = ArrayList<Double?>()
        // Six idle samples as stage 0, each emit carrying the growing list, for example [12.3] and
        // then [12.3, 11.8].
        repeat(6) {
            values += latency()
            emit(SpeedReading(0, null, values.toList()))
        }
        // Stage 1 downloads, stage 2 uploads, while latency is sampled under load.
        for (stage in 1..2) {
            coroutineScope {
                // Completed in the finally below, so the sampler stops whether the transfers
                // finish or throw.
                val done = CompletableDeferred<Unit>()
                val latencies = async {
                    val result = ArrayList<Double?>()
                    // At most 48 samples are taken, each followed by 100 ms. A sample that
                    // finishes after done is dropped, because it was not taken under load.
                    while (!done.isCompleted && result.size < 48) {
                        val value = latency()
                        if (!done.isCompleted) result += value
                        delay(100L)
                    }
                    result
                }
                var bytes = 0L
                var seconds = 0.0
                try {
                    for (size in transferSizes) {
                        // Stage 2 uploads, and the same sizes are used for both stages.
                        val (transferred, elapsed) = transfer(stage == 2, size)
                        bytes += transferred
                        seconds += elapsed
                        // The elapsed values are in milliseconds, so bits per millisecond divided
                        // by 1000 gives Mbit/s. The rate is cumulative; 100,000 bytes in 100 ms
                        // gives 8.0.
                        emit(SpeedReading(stage, bytes * 8.0 / seconds / 1_000, null))
                    }
                } finally {
                    done.complete(Unit)
                }
                // The final reading repeats the cumulative rate and adds the latencies sampled
                // under load.
                emit(SpeedReading(stage, bytes * 8.0 / seconds / 1_000, latencies.await()))
            }
        }
    }
}
