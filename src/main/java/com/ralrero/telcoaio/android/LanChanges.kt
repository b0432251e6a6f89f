/*
 * Diffs two sets of strings into sorted lists of entries that newly appeared and entries that
 * disappeared.
 */
package com.ralrero.telcoaio.android

data class LanChanges(
    val added: List<String>,
    val missing: List<String>,
) {
    companion object {
        fun compare(previous: Set<String>, current: Set<String>) = LanChanges(
            added = (current - previous).sorted(),
            missing = (previous - current).sorted(),
        )
    }
}
