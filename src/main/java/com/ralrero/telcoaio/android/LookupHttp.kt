/*
 * Sends one HTTP request described by a Query and turns the outcome into a localized text report.
 * httpReport first normalizes and checks the input. It then builds the request and a per-call
 * client copy carrying a fresh HttpTimings listener, and passes both to lookupFetch. Its callback
 * reads the body up to a cap, keeps a short preview, and joins status, protocol, timings,
 * redirects, headers and preview into sections separated by blank lines.
 */
package com.ralrero.telcoaio.android

import android.content.Context
import java.io.ByteArrayOutputStream
import java.util.Locale
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Converts nanoseconds to milliseconds with one decimal, e.g. 1_234_567 ns gives "1.2 ms"; the
 * decimal separator follows the device locale.
 */
internal fun millis(ns: Long): String = String.format(Locale.getDefault(), "%.1f ms", ns / 1_000_000.0)

internal suspend fun httpReport(context: Context, client: OkHttpClient, query: Query): String {
    // Each report section is a localized label with its value on the next line.
    fun field(id: Int, value: Any): String = context.getString(id) + "\n" + value
    val text = query.input.trim()
    // Input without a scheme is treated as HTTPS, so a bare host becomes an https URL; text that
    // still fails to parse raises InputError.
    val parsed = (if ("://" in text) text else "https://$text").toHttpUrlOrNull() ?: throw InputError(R.string.invalid_url)
    // URLs with embedded credentials, and any method other than GET, HEAD or POST, are rejected
    // before anything is sent.
    if (parsed.username.isNotEmpty() || parsed.password.isNotEmpty() || query.method !in setOf("GET", "HEAD", "POST")) {
        throw InputError(R.string.invalid_url)
    }
    val request = Request.Builder().url(parsed)
        .header("User-Agent", "TelcoAIO-NetworkToolbox")
        .method(query.method, if (query.method == "POST") ByteArray(0).toRequestBody() else null)
        .build()
    val trace = HttpTimings()
    // The copy gets its own listener and redirect settings for this call only; follow governs both
    // ordinary redirects and HTTP/HTTPS scheme switches.
    val http = client.newBuilder().eventListener(trace)
        .followRedirects(query.follow).followSslRedirects(query.follow).build()
    // Taken before the fetch, so the reported duration also covers reading the body.
    val start = System.nanoTime()
    return lookupFetch(http, request) { response ->
        val preview = ByteArrayOutputStream(2048)
        val limit = 8 * 1024 * 1024
        var received = 0
        // Reads at most one byte past the limit so an oversized body can be reported.
        response.body?.byteStream()?.let { stream ->
            val chunk = ByteArray(DEFAULT_BUFFER_SIZE)
            // With limit 8,388,608, each read asks for at most limit + 1 - received bytes, so
            // received stops at limit + 1 for an oversized body and the loop then exits.
            while (received <= limit) {
                val size = stream.read(chunk, 0, minOf(chunk.size, limit + 1 - received))
                if (size < 0) break
                // Only the first 2048 bytes are kept for the preview, while received counts
                // everything read.
                if (preview.size() < 2048) preview.write(chunk, 0, minOf(2048 - preview.size(), size))
                received += size
            }
        }
        val duration = millis(System.nanoTime() - start)
        // priorResponse links each response to the one before it, so the reversed list runs from
        // the first request to the final response.
        val chain = generateSequence(response) { it.priorResponse }.toList().asReversed()
            .joinToString("\n") { "${it.code}  ${it.request.url}" }
        val headers = response.headers.joinToString("\n") { "${it.first}: ${it.second}" }
        // Phases the listener did not record show a dash.
        val phases = listOf("DNS" to trace.dns, "TCP" to trace.tcp, "TLS" to trace.tls, "TTFB" to trace.ttfb)
            .joinToString("\n") { (name, duration) -> "$name   ${duration?.let { millis(it) } ?: "—"}" }
        val mediaType = response.body?.contentType()
        // Without a content type, the preview is shown only if it decodes to printable text.
        val showPreview = mediaType?.type == "text" || mediaType?.subtype?.let { listOf("json", "xml", "javascript").any(it::contains) } == true ||
            (mediaType == null && preview.toString(mediaType?.charset(Charsets.UTF_8)?.name() ?: "UTF-8").none { it == '\uFFFD' || (it.isISOControl() && it !in "\n\r\t") })
        val previewText = preview.toString(mediaType?.charset(Charsets.UTF_8)?.name() ?: "UTF-8")
        buildList {
            add(field(R.string.response, "${response.code} ${response.message}".trim()))
            add(field(R.string.protocol, response.protocol))
            add(field(R.string.duration, duration))
            add(field(R.string.lookup_phases, phases))
            // received exceeds limit only when the loop read limit + 1 bytes.
            add(field(R.string.lookup_received, if (received > limit) context.getString(R.string.lookup_body_limit) else "$received B"))
            add(field(R.string.redirects, chain))
            add(field(R.string.headers, headers.ifBlank { context.getString(R.string.no_headers) }))
            if (showPreview && previewText.isNotBlank()) add(field(R.string.lookup_preview, previewText))
        }.joinToString("\n\n")
    }
}
