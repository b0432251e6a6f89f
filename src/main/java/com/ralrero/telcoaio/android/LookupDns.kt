/*
 * Helpers for DNS responses: escaping raw bytes into printable text, and decoding a reply checked
 * against its question.
 */
package com.ralrero.telcoaio.android

import java.io.IOException

internal fun malformed(): Nothing = throw IOException("Malformed DNS response")

internal fun escapeDns(bytes: ByteArray, label: Boolean = false) = buildString {
    for (item in bytes) {
        val value = item.toInt() and 255
        // Non-printable bytes become a backslash and three decimal digits, so byte 9 prints as
        // \009; backslashes, quotes and, in labels, dots are escaped too.
        if (value !in 32..126) append('\\').append(value.toString().padStart(3, '0'))
        else {
            if (value == 92 || value == 34 || (label && value == 46)) append('\\')
            append(value.toChar())
        }
    }
}

internal fun decodeDns(bytes: ByteArray, question: DnsQuestion): List<DnsRecord> {
    val reader = DnsReader(bytes)
    if (reader.u16() != question.id) malformed()
    val flags = reader.u16()
    // Requires the response bit to be set with a standard query opcode, and exactly one question.
    if (flags and 0xF800 != 0x8000 || reader.u16() != 1) malformed()
    val answers = reader.u16()
    reader.u16(); reader.u16()
    if (!reader.name().equals(question.name, true) || reader.u16() != question.type ||
        reader.u16() != 1
    ) malformed()
    if (flags and 512 != 0) throw DnsTruncated()
    val status = flags and 15
    if (status != 0) throw DnsStatus(status)
    return List(answers) { reader.record() }.filterNotNull()
}
