/*
 * Names a resolver endpoint, whether it answers in JSON, and its UDP port, 53 by default.
 */
package com.ralrero.telcoaio.android

data class Resolver(val name: String, val endpoint: String, val json: Boolean = false, val udpPort: Int = 53)
