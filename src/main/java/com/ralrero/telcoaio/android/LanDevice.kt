/*
 * Holds one device entry, whose fields LanStore writes to and reads from a JSON object.
 */
package com.ralrero.telcoaio.android

data class LanDevice(
    val id: String,
    val name: String,
    val mac: String,
    val host: String,
    val port: Int,
)
