/*
 * Parses DNS message fields through a cursor that stops at end, calling malformed() on any read
 * past it. record() gives each record's data its own reader bounded to the record's data length,
 * and decodes known types to text with name() and the integer readers. It then requires that
 * reader to be fully consumed.
 */
package com.ralrero.telcoaio.android

// Bounds-checked cursor over a DNS message.
internal class DnsReader(
    val bytes: ByteArray,
    var pos: Int = 0,
    val end: Int = bytes.size,
) {
    fun u8(): Int {
        if (pos >= end) malformed()
        return bytes[pos++].toInt() and 0xFF
    }

    fun u16(): Int = (u8() shl 8) or u8()

    /**
     * Returns a Long so values above Int.MAX_VALUE stay positive; for example, a TTL of 0xFFFFFFFF
     * reads as 4294967295.
     */
    fun u32(): Long = (u16().toLong() shl 16) or u16().toLong()

    fun take(n: Int): ByteArray {
        if (n < 0 || n > end - pos) malformed()
        return bytes.copyOfRange(pos, pos + n).also { pos += n }
    }

    /**
     * A pointer switches to a fresh reader at its target, so this reader's pos ends just past the
     * first pointer. textBytes starts at 1 for the root byte and adds each label plus its length
     * byte, capping the name at 255.
     */
    fun name(): String {
        var reader = this
        var textBytes = 1
        var jumps = 0
        val labels = mutableListOf<String>()
        while (true) {
            val start = reader.pos
            val length = reader.u8()
            when {
                length == 0 -> return labels.joinToString(".")
                length and 0xC0 == 0xC0 -> {
                    // Compression pointer; it must point backwards and jumps are capped.
                    val target = ((length and 0x3F) shl 8) or reader.u8()
                    // Backward-only targets plus the 128-jump cap bound the walk even when
                    // pointers chain into a cycle.
                    if (target >= start || ++jumps > 128) malformed()
                    reader = DnsReader(bytes, target)
                }
                length > 63 -> malformed()
                else -> {
                    textBytes += length + 1
                    if (textBytes > 255) malformed()
                    labels += escapeDns(reader.take(length), true)
                }
            }
        }
    }

    /**
     * Returns null for classes other than IN and for unlisted types after skipping their data, so
     * pos still lands on the next record.
     */
    fun record(): DnsRecord? {
        val owner = name()
        val type = u16()
        val klass = u16()
        val ttl = u32()
        val length = u16()
        if (length > end - pos) malformed()
        val data = DnsReader(bytes, pos, pos + length)
        pos += length
        if (klass != 1) return null
        val parsed =
            when (type) {
                // Needs exactly 4 or 16 address bytes: fewer fail in take and extra ones fail the
                // final check.
                1, 28 -> Addressing.display(data.take(if (type == 1) 4 else 16))
                2, 5, 12 -> data.name().ifEmpty { "." }
                6 ->
                    listOf(
                        data.name(),
                        data.name(),
                        data.u32(),
                        data.u32(),
                        data.u32(),
                        data.u32(),
                        data.u32(),
                    ).joinToString(" ")
                15 -> "${data.u16()} ${data.name().ifEmpty { "." }}"
                16 ->
                    buildList {
                        while (data.pos < data.end) {
                            add("\"${escapeDns(data.take(data.u8()))}\"")
                        }
                    }.joinToString(" ")
                33 ->
                    "${data.u16()} ${data.u16()} ${data.u16()} ${data.name().ifEmpty { "." }}"
                257 -> {
                    val flags = data.u8()
                    val tag = escapeDns(data.take(data.u8()))
                    "$flags $tag \"${escapeDns(data.take(data.end - data.pos))}\""
                }
                else -> return null
            }
        if (data.pos != data.end) malformed()
        return DnsRecord(owner, type, ttl, parsed)
    }
}
