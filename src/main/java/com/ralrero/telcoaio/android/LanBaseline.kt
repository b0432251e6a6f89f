package com.ralrero.telcoaio.android

// A remembered discovery result: when it was taken and the set of service types seen.
data class LanBaseline(val time: Long, val services: Set<String>)
