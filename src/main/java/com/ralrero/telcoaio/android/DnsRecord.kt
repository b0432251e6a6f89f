/*
 * One decoded resource record: owner name, type, TTL and text data.
 */
package com.ralrero.telcoaio.android

data class DnsRecord(
    val name: String,
    val type: Int,
    val ttl: Long,
    val data: String,
)
