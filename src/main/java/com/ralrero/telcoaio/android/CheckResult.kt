/*
 * Pairs a string-resource label with detail text and a millisecond timing.
 */
package com.ralrero.telcoaio.android

import android.content.Context

data class CheckResult(
    val label: Int,
    val detail: String,
    val ms: Long,
) {
    fun display(context: Context): String =
        listOf(context.getString(label), detail, ms.toString()).filter(String::isNotBlank).joinToString(" · ")

    override fun toString(): String = "CheckResult(label=$label, detail=$detail, ms=$ms)"
}
