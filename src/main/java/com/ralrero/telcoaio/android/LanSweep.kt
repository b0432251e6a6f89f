package com.ralrero.telcoaio.android

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Ping-sweep helpers. Only private IPv4 addresses are ever listed or pinged.
 */
object LanSweep {

    /**
     * Up to 32 addresses starting at [first] inside the local subnet, or null when the range is not private,
     * leaves the subnet or touches the network or broadcast address of a subnet larger than /31.
     */
    fun targets(local: ByteArray, prefix: Int, first: String, count: Int): List<String>? {
        val start = Addressing.literal(first.trim()) ?: return null
        if (!privateAddress(local) || !privateAddress(start)) return null
        if (prefix !in 1..32 || count !in 1..32) return null
        // For prefix 24 the mask is 0xFFFFFF00; prefix 32 shifts by zero and keeps all ones.
        val mask = (0xFFFFFFFFL shl (32 - prefix)) and 0xFFFFFFFFL
        val assignedNetwork = number(local) and mask
        val broadcast = assignedNetwork or (mask.inv() and 0xFFFFFFFFL)
        val assignedFirst = number(start)
        val assignedLast = assignedFirst + count - 1
        if (
            assignedFirst < assignedNetwork ||
            assignedLast > broadcast ||
            prefix < 31 &&
            (assignedFirst == assignedNetwork || assignedLast == broadcast)
        ) {
            return null
        }
        return (assignedFirst..assignedLast).map { value ->
            ByteArray(4) { index -> (value ushr (24 - index * 8)).toByte() }
                .takeIf(::privateAddress)
                ?.let(Addressing::display)
                ?: return null
        }
    }

    /**
     * Big-endian; the 0xFF mask stops bytes above 127 from sign-extending.
     */
    private fun number(address: ByteArray): Long = address.fold(0L) { value, part ->
        value shl 8 or (part.toInt() and 0xFF).toLong()
    }

    fun privateAddress(bytes: ByteArray): Boolean {
        if (bytes.size != 4) return false
        val first = bytes[0].toInt() and 0xFF
        val second = bytes[1].toInt() and 0xFF
        return first == 10 ||
            first == 172 && second in 16..31 ||
            first == 192 && second == 168 ||
            first == 169 && second == 254
    }

    /**
     * One ping through the system binary, bound to [iface], waiting up to 12 × 150 ms. The process is destroyed
     * in `finally`, so neither waiting out the timeout nor a cancellation leaves `ping` running.
     */
    suspend fun ping(host: String, iface: String): Boolean = withContext(Dispatchers.IO) {
        // Anything but a private IPv4 literal throws IllegalArgumentException, so no host name
        // reaches the command.
        require(Addressing.literal(host)?.let(::privateAddress) == true)
        val process = ProcessBuilder(
            "/system/bin/ping", "-I", iface, "-c", "1", "-W", "1", host,
        ).redirectErrorStream(true).start()
        try {
            // About 1.8 s in all; 150 ms steps let cancellation take effect within one step.
            repeat(12) {
                currentCoroutineContext().ensureActive()
                if (process.waitFor(150, TimeUnit.MILLISECONDS)) {
                    val exit = process.exitValue()
                    // Exit 1 is no reply; higher codes throw with up to 200 characters of merged
                    // output.
                    if (exit > 1) {
                        throw IOException(process.inputStream.bufferedReader().readText().take(200))
                    }
                    return@withContext exit == 0
                }
            }
            // Running past the timeout counts as no reply.
            false
        } finally {
            process.destroyForcibly()
            process.inputStream.close()
        }
    }
}
