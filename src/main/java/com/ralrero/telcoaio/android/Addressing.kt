/*
 * Parses IPv4 and IPv6 address text into raw 4- or 16-byte arrays and turns bytes back into
 * canonical text, reverse-DNS names and subnet summaries. literal and ipv4 do the strict parsing,
 * and userAddress adds bracket and zone handling on top of them. Both reverse and subnet start
 * from userAddress. display renders any byte array, and subnetAddress feeds it BigInteger results
 * padded back to the input width. Nothing is kept between calls.
 */
package com.ralrero.telcoaio.android

import java.math.BigInteger

object Addressing {
    fun literal(input: String): ByteArray? {
        // Text without a colon can only be IPv4, and anything with one is parsed as IPv6.
        if (!input.contains(':')) return ipv4(input)
        val text = if (input.contains('.')) {
            val tail = ipv4(input.substringAfterLast(':')) ?: return null
            val groups = tail.toList().chunked(2).joinToString(":") { group -> ((group[0].toInt() and 255) shl 8 or (group[1].toInt() and 255)).toString(16) }
            "${input.substringBeforeLast(':')}:$groups"
        } else input
        val sides = text.split("::")
        if (sides.size > 2) return null
        val left = literalWords(sides[0]) ?: return null
        val right = literalWords(sides.getOrElse(1) { "" }) ?: return null
        val missing = 8 - left.size - right.size
        // A "::" must stand for at least one zero word, and the uncompressed form needs exactly
        // eight; e.g. "1::2" has one word per side, so six zeros are inserted.
        if (sides.size == 2 && missing < 1 || sides.size == 1 && missing != 0) return null
        val words = left + List(missing) { 0 } + right
        // Each 16-bit word is split into its high byte and then its low byte, giving 16 bytes.
        return words.flatMap { word -> listOf((word ushr 8).toByte(), word.toByte()) }.toByteArray()
    }
    private fun literalWords(part: String): List<Int>? {
        // An empty side of "::" contributes no words, but an empty group elsewhere, such as the
        // right side of ":::", fails the hex check.
        if (part.isEmpty()) return emptyList()
        return part.split(*charArrayOf(':')).map { group ->
            if (!group.matches(Regex("[0-9a-fA-F]{1,4}"))) return null
            group.toInt(16)
        }
    }
    private fun ipv4(value: String): ByteArray? {
        val parts = value.split(*charArrayOf('.'))
        if (parts.size != 4) return null
        return parts.map { part ->
            if (!part.matches(Regex("[0-9]{1,3}"))) return null
            val number = part.toInt()
            if (number > 255) return null
            number.toByte()
        }.toByteArray()
    }
    fun display(bytes: ByteArray): String = if (bytes.size == 4) bytes.joinToString(".") { (it.toInt() and 255).toString() } else {
        val words = bytes.toList().chunked(2).map { part -> (part[0].toInt() and 255) shl 8 or (part[1].toInt() and 255) }
        val text = words.map { it.toString(16) }
        // Find the first longest run of at least two zero words to shorten with "::"
        var best = -1
        // Starting at 1 with a strict comparison means a single zero word is never compressed and
        // ties keep the first run; e.g. 1:0:0:2:0:0:0:3 gives "1:0:0:2::3".
        var length = 1
        var index = 0
        while (index < words.size) {
            if (words[index] != 0) {
                index += 1; continue
            }
            val start = index
            while (index < words.size && words[index] == 0) index += 1
            if (index - start > length) {
                best = start; length = index - start
            }
        }
        if (best < 0) text.joinToString(":")
        else "${text.take(best).joinToString(":")}::${text.drop(best + length).joinToString(":")}"
    }
    private fun userAddress(input: String): ByteArray? {
        val value = input.trim().removeSurrounding("[", "]")
        // Text without a colon is handed to literal, which parses it as dotted IPv4.
        if (!value.contains(':')) return literal(input.trim())
        val zone = value.substringAfter('%', "")
        // The zone id is only validated and is then dropped, so the returned bytes never carry it.
        if (value.contains('%') && !zone.matches(Regex("[0-9A-Za-z_.-]{1,64}"))) return null
        return literal(value.substringBefore('%'))
    }
    // IPv6: anything outside 2000::/3, plus 2001:db8::/32; IPv4: private, loopback, shared, link-local,
    // benchmarking, documentation, multicast and other special-use ranges
    private fun isReserved(bytes: ByteArray): Boolean {
        val first = bytes[0].toInt() and 255
        val second = bytes[1].toInt() and 255
        val third = bytes[2].toInt() and 255
        // (first and 224) != 32 tests whether the top three bits differ from 001.
        if (bytes.size == 16) return first and 224 != 32 || first == 32 && second == 1 && third == 13 && bytes[3] == 0xb8.toByte()
        return first in setOf(0, 10, 127) || first >= 224 || first == 100 && second in 64..127 || first == 169 && second == 254 || first == 172 && second in 16..31 || first == 192 && (second == 168 || second == 0 && third == 2) || first == 198 && (second in 18..19 || second == 51 && third == 100) || first == 203 && second == 0 && third == 113
    }
    fun reverse(input: String): String? = userAddress(input)?.let { bytes ->
        if (bytes.size == 4) "${display(bytes.reversedArray())}.in-addr.arpa"
        else "${bytes.joinToString("") { (it.toInt() and 255).toString(16).padStart(2, '0') }.reversed().toList().joinToString(".")}.ip6.arpa"
    }
    fun subnet(input: String): Subnet? {
        val parts = input.trim().split(*charArrayOf('/'))
        if (parts.size !in 1..2) return null
        val bytes = userAddress(parts.first()) ?: return null
        val total = bytes.size * 8
        val prefix = if (parts.size == 1) total else {
            val value = parts[1]
            if (bytes.size == 4 && value.contains('.')) {
                val mask = ipv4(value) ?: return null
                val bits = mask.joinToString("") { (it.toInt() and 255).toString(2).padStart(8, '0') }
                if ("01" in bits) return null
                bits.count { it == '1' }
            } else {
                if (!value.matches(Regex("[0-9]{1,3}"))) return null
                value.toInt()
            }
        }
        if (prefix !in 0..total) return null
        val hostBits = total - prefix
        val size = BigInteger.ONE.shiftLeft(hostBits)
        val network = BigInteger(1, bytes).shiftRight(hostBits).shiftLeft(hostBits)
        val broadcast = network.add(size).subtract(BigInteger.ONE)
        // IPv4 excludes the network and broadcast addresses when there are at least two host bits,
        // giving 254 usable for /24; /31, /32 and IPv6 count every address.
        val firstOffset = if (bytes.size == 4 && hostBits >= 2) BigInteger.ONE else BigInteger.ZERO
        val ipv4Host = bytes.size == 4
        val networkAddress = subnetAddress(bytes, network)
        // The netmask is 2^total minus the block size, and the wildcard below is the block size
        // minus one.
        val netmask = if (ipv4Host) subnetAddress(bytes, BigInteger.ONE.shiftLeft(total).subtract(size)) else null
        val broadcastAddress = if (ipv4Host) subnetAddress(bytes, broadcast) else null
        val firstHost = subnetAddress(bytes, network.add(firstOffset))
        val lastHost = subnetAddress(bytes, broadcast.subtract(firstOffset))
        val usable = size.subtract(firstOffset).subtract(firstOffset)
        val wildcard = if (ipv4Host) subnetAddress(bytes, size.subtract(BigInteger.ONE)) else null
        val ipClass = if (ipv4Host) when(bytes.first().toInt() and 255){in 0..127->"A";in 128..191->"B";in 192..223->"C";in 224..239->"D";else->"E"} else null
        return Subnet(networkAddress, prefix, netmask, broadcastAddress, firstHost, lastHost, size, usable, wildcard, ipClass, isReserved(bytes))
    }
    private fun subnetAddress(bytes: ByteArray, n: BigInteger): String {
        val array = n.toByteArray()
        val result = ByteArray(bytes.size)
        val copied = minOf(array.size, result.size)
        // toByteArray gives minimal two's complement, which may add a leading zero byte or be
        // shorter than the address; copying the low-order bytes right-aligned restores the fixed
        // width.
        array.copyInto(result, result.size - copied, array.size - copied, array.size)
        return display(result)
    }
}
