/*
 * Builds and sends a Wake-on-LAN magic packet of 102 bytes: six 0xFF bytes, then the six-byte
 * hardware address repeated sixteen times. send checks the address, the four-byte target and the
 * port, then sends one UDP datagram with broadcast enabled, optionally bound to a given network.
 */
package com.ralrero.telcoaio.android

import android.net.Network

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object LanWake {
    fun packet(input: String): ByteArray? {
        val raw = input.trim()
        // Accepts twelve bare hex digits, or six pairs with one separator throughout; the
        // backreference rejects a mix of colons and dashes.
        if (!raw.matches(
                Regex("([0-9a-fA-F]{12}|[0-9a-fA-F]{2}([:-])[0-9a-fA-F]{2}(?:\\2[0-9a-fA-F]{2}){4})")
            )
        ) return null
        val six = raw.replace(":", "").replace("-", "").chunked(2).map { it.toInt(16).toByte() }
        val bytes = ByteArray(102)
        for (index in bytes.indices) bytes[index] = if (index < 6) 0xFF.toByte() else six[(index - 6) % 6]
        return bytes
    }

    suspend fun send(mac: String, target: String, port: Int, network: Network? = null) = withContext(Dispatchers.IO) {
        val bytes = packet(mac) ?: throw InputError(R.string.lan_invalid_wake)
        val address = Addressing.literal(target.trim())
        if (address?.size != 4 || port !in 1..65535) throw InputError(R.string.lan_invalid_wake)
        DatagramSocket().use { socket ->
            network?.bindSocket(socket)
            socket.broadcast = true
            socket.send(DatagramPacket(bytes, bytes.size, InetAddress.getByAddress(address), port))
        }
    }
}
