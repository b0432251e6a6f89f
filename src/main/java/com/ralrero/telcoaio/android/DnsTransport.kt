/*
 * Sends a DNS question to a resolver given as raw address bytes and returns the decoded records.
 * question() builds the query with a random 16-bit ID for UDP and 0 otherwise. udp() sends it in
 * one datagram with a 2.5 s timeout. If decoding that reply throws DnsTruncated, it sends the same
 * bytes over TCP and decodes that reply instead.
 */
package com.ralrero.telcoaio.android

import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.security.SecureRandom

object DnsTransport {
    // Source of transaction IDs for UDP queries.
    private val random = SecureRandom()

    fun question(
        name: String,
        type: Int,
        udp: Boolean,
    ) = DnsQuestion(name, type, if (udp) random.nextInt(0x10000) else 0)

    suspend fun udp(
        question: DnsQuestion,
        server: ByteArray,
        port: Int = 53,
    ): List<DnsRecord> {
        // getByAddress accepts only 4- or 16-byte arrays and throws UnknownHostException for any
        // other length.
        val resolver = InetSocketAddress(InetAddress.getByAddress(server), port)
        val wire = question.encode()
        val response =
            socketIo({ DatagramSocket() }) { socket ->
                socket.connect(resolver)
                socket.soTimeout = 2500
                socket.send(DatagramPacket(wire, wire.size))
                // 65535 bytes holds any UDP payload, so the reply is never cut short on this side.
                val buffer = DatagramPacket(ByteArray(65535), 65535)
                socket.receive(buffer)
                buffer.data.copyOf(buffer.length)
            }
        return try {
            decodeDns(response, question)
        } catch (truncated: DnsTruncated) {
            // Truncated over UDP: repeat the query over TCP with a length prefix.
            socketIo({ Socket() }) { socket ->
                socket.connect(resolver, 2500)
                socket.soTimeout = 2500
                DataOutputStream(socket.getOutputStream()).run {
                    writeShort(wire.size)
                    write(wire)
                    flush()
                }
                val input = DataInputStream(socket.getInputStream())
                decodeDns(ByteArray(input.readUnsignedShort()).also { input.readFully(it) }, question)
            }
        }
    }
}
