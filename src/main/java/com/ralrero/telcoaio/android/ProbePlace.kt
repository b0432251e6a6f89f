package com.ralrero.telcoaio.android

/** A named place at a latitude/longitude. */
data class ProbePlace(val name: String, val lat: Double, val lon: Double)
