/*
 * Validates and normalizes probe targets, checks whether an IP literal is publicly routable,
 * classifies ping command output, and summarizes latency samples. probeHost returns an IP literal
 * in display form or an ASCII hostname, and throws InputError when the input is invalid.
 * parseProbeEcho turns output text and an exit code into a reply, hop, unreachable or timeout
 * Echo, and throws IOException otherwise. percentile and pingJitter return null when there are too
 * few samples.
 */
package com.ralrero.telcoaio.android

import java.io.IOException
import java.net.IDN
import kotlin.math.abs
import kotlin.math.ceil

fun probeHost(raw: String): String {
    val candidate = raw.trim().removeSurrounding("[", "]")
    // Brackets were stripped first, so a bracketed IPv6 literal can match here and skip IDN
    // conversion.
    Addressing.literal(candidate)?.let { return Addressing.display(it) }
    val ascii = try {
        // A trailing dot is removed, so "example.com." converts as "example.com".
        IDN.toASCII(candidate.removeSuffix("."), IDN.USE_STD3_ASCII_RULES)
    } catch (e: IllegalArgumentException) {
        throw InputError(R.string.invalid_host)
    }
    // Any name made only of digits and dots is rejected.
    if (ascii.isEmpty() || ascii.length > 253 || ascii.all { it == '.' || it.isDigit() }) {
        throw InputError(R.string.invalid_host)
    }
    // Each label must have 1 to 63 characters, so "a..b" fails on its empty label.
    if (ascii.split('.').any { it.length !in 1..63 }) throw InputError(R.string.invalid_host)
    return ascii
}

// Rejects private, loopback, link-local, shared, documentation and reserved ranges.
fun publicProbeIp(raw: String): Boolean {
    // Masking with 255 turns signed bytes into 0..255, and non-literals return false.
    val bytes = Addressing.literal(raw)?.map { it.toInt() and 255 } ?: return false
    return if (bytes.size == 16) {
        bytes[0] in 32..63 &&
            !(bytes[0] == 0x20 && bytes[1] == 0x01 && (bytes[2] == 0x0d && bytes[3] == 0xb8 || bytes[2] < 2)) &&
            !(bytes[0] == 0x20 && bytes[1] == 0x02) &&
            !(bytes[0] == 0x3f && bytes[1] == 0xff)
    } else when (bytes[0]) {
        0, 10, 127 -> false
        100 -> bytes[1] !in 64..127
        169 -> bytes[1] != 254
        172 -> bytes[1] !in 16..31
        192 -> bytes[1] != 168 &&
            !(bytes[1] == 0 && bytes[2] in listOf(0, 2)) &&
            !(bytes[1] == 88 && bytes[2] == 99)
        198 -> bytes[1] !in 18..19 && !(bytes[1] == 51 && bytes[2] == 100)
        203 -> !(bytes[1] == 0 && bytes[2] == 113)
        else -> bytes[0] < 224
    }
}

private val replyAddress = Regex("""(?i)bytes from\s+([^\s]+)""")
private val errorAddress = Regex("""(?im)^\s*from\s+([^\s]+)""")
private val replyTime = Regex("""(?i)time[=<]\s*([\d.]+)\s*ms""")

private fun parseEchoAddress(output: String, regex: Regex): String? {
    val text = regex.find(output)?.groupValues?.get(1)?.removeSuffix(":")?.substringBefore('%') ?: return null
    return Addressing.literal(text)?.let { Addressing.display(it) }
}

@Throws(IOException::class)
fun parseProbeEcho(output: String, exit: Int): Echo {
    val elapsed = replyTime.find(output)?.groupValues?.get(1)?.toDoubleOrNull()
    // A reply needs both a "bytes from" line and a parsed time.
    if (replyAddress.containsMatchIn(output) && elapsed != null) {
        return Echo(EchoKind.REPLY, parseEchoAddress(output, replyAddress), elapsed)
    }
    val address = parseEchoAddress(output, errorAddress)
    if (output.contains("time to live exceeded", true) || output.contains("hop limit", true) ||
        output.contains("time exceeded", true)
    ) return Echo(EchoKind.HOP, address, elapsed)
    if (output.contains("unreachable", true) || output.contains("prohibited", true)) {
        return Echo(EchoKind.UNREACHABLE, address, elapsed)
    }
    // A timeout needs exit code 1 plus a loss summary, and every other unmatched output throws.
    if (exit == 1 && (output.contains("packet loss", true) || output.contains("0 received", true))) {
        return Echo(EchoKind.TIMEOUT)
    }
    val detail = output.lineSequence().firstOrNull {
        it.contains("ping:", true) || it.contains("ping6:", true)
    } ?: output.trim().takeLast(250).ifEmpty { "ICMP exit $exit" }
    throw IOException(detail)
}

fun percentile(values: List<Double>, percent: Int): Double? {
    if (values.isEmpty()) return null
    // Nearest rank: for 5 values at 95, ceil(4.75)=5 gives index 4, and for 0 the rank -1 is
    // coerced to 0.
    val rank = ceil(values.size * percent / 100.0).toInt() - 1
    val index = rank.coerceIn(values.indices)
    return values.sorted()[index]
}

/**
 * This is the mean absolute change between consecutive samples, so [10,14,11] gives (4+3)/2=3.5,
 * and fewer than two samples give null.
 */
fun pingJitter(values: List<Double>): Double? =
    values.zipWithNext { a, b -> abs(b - a) }.takeIf { it.isNotEmpty() }?.average()
