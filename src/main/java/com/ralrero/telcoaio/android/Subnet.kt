/*
 * Holds the results of one subnet calculation, with address counts kept as BigInteger so values
 * beyond Long range still fit.
 */
package com.ralrero.telcoaio.android

import java.math.BigInteger

data class Subnet(
    val network: String,
    val prefix: Int,
    val netmask: String?,
    val broadcast: String?,
    val first: String,
    val last: String,
    val total: BigInteger,
    val usable: BigInteger,
    val wildcard: String?,
    val ipClass: String?,
    val reserved: Boolean,
)
