/*
 * One route hop: its TTL, main echo, any extra sampled echoes and an optional place.
 */
package com.ralrero.telcoaio.android

data class RouteHop(val ttl: Int, val echo: Echo, val samples: List<Echo> = emptyList(), val place: ProbePlace? = null)
