package com.ralrero.telcoaio.android

/** One probe reply: its kind, the responding address and the round-trip time in ms. */
data class Echo(
    val kind: EchoKind,
    val ip: String? = null,
    val ms: Double? = null,
)
