/*
 * Serializes one DNS query into wire format: a 12-byte header with the ID and recursion flag, then
 * the length-prefixed name labels, the type and class IN.
 */
package com.ralrero.telcoaio.android

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

data class DnsQuestion(
    val name: String,
    val type: Int,
    val id: Int,
) {
    fun encode(): ByteArray =
        ByteArrayOutputStream().use { bytes ->
            DataOutputStream(bytes).use { data ->
                data.writeShort(id)
                // Flags: recursion desired.
                data.writeShort(0x0100)
                // One question; the answer, authority and additional counts stay zero.
                data.writeShort(1)
                repeat(3) { data.writeShort(0) }

                name.split('.').forEach { label ->
                    val encoded = label.toByteArray(Charsets.US_ASCII)
                    // An empty label fails here, so a trailing dot or an empty name throws
                    // IllegalArgumentException.
                    require(encoded.size in 1..63)
                    data.writeByte(encoded.size)
                    data.write(encoded)
                }
                data.writeByte(0)
                data.writeShort(type)
                data.writeShort(1)
            }
            bytes.toByteArray()
        }
}
