package com.ralrero.telcoaio.android

/**
 * One site's result row, with each numeric statistic nullable so it may be absent.
 */
data class GlobalRow(
    val site: String,
    val ip: String,
    val status: String,
    val avg: Double?,
    val min: Double?,
    val max: Double?,
    val loss: Double?
)
