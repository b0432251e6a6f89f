/*
 * Pings the targets in batches of four concurrent pings and publishes progress through partial
 * after each batch. Before each batch and after the last, it checks that the current network still
 * matches the link. Hosts that answer collect in live. When a store is present, live becomes the
 * snapshot and is compared with any saved baseline, and lanNotify may be called for added hosts.
 * The summary line plus the per-host lines become the action's output.
 */
package com.ralrero.telcoaio.android

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * One sweep, four hosts at a time, stopping if the network changes. Reports the answers and, with a saved
 * baseline, which hosts were added or went missing.
 */
suspend fun runLanSweep(
    targets: List<String>,
    network: LanNetwork,
    link: LanLink,
    context: Context,
    store: LanStore?,
    action: LanAction,
    record: (String, String) -> Unit,
    snapshot: MutableState<Set<String>?>,
    partial: MutableState<String>,
    iface: String,
    inventory: Boolean,
    baseline: MutableState<LanBaseline?>,
    profile: MutableState<String>,
) {
    val live = mutableSetOf<String>()
    var done = 0
    // Clearing snapshot first means a sweep that throws partway through leaves no stale snapshot
    // behind.
    snapshot.value = null
    val lines = mutableListOf<String>()
    partial.value = ""
    // For example, 10 targets give batches of 4, 4 and 2, so partial reports 4, 8, then 10 of 10.
    targets.chunked(4).forEach { batch ->
        if (network.current()?.network != link.network) throw InputError(R.string.lan_network_changed)
        // coroutineScope returns only after every ping in the batch finishes; a ping that throws
        // fails the whole sweep.
        val results = coroutineScope {
            batch.map { host ->
                async {
                    host to LanSweep.ping(host, iface)
                }
            }.awaitAll()
        }
        results.forEach { (host, up) ->
            done++
            if (up) live += host
            // In inventory mode only responding hosts get a line; otherwise every host gets one.
            if (up || !inventory) {
                lines += "$host   " + context.getString(
                    if (up) R.string.lan_responded else R.string.lan_no_reply,
                )
            }
        }
        partial.value = context.getString(R.string.lan_count_done, done, targets.size)
    }
    // This second check catches a network change during the final batch.
    if (network.current()?.network != link.network) {
        throw InputError(R.string.lan_network_changed)
    }
    val summary = context.getString(
        R.string.lan_responses,
        live.size,
        targets.size,
    )
    if (store != null) {
        snapshot.value = live
        baseline.value?.let { saved ->
            val watch = LanChanges.compare(saved.services, live)
            lines += context.getString(R.string.lan_watch_added) + "\n" +
                watch.added.joinToString("\n").ifEmpty { "—" }
            lines += context.getString(R.string.lan_watch_missing) + "\n" +
                watch.missing.joinToString("\n").ifEmpty { "—" }
            if (store.alerts && watch.added.isNotEmpty()) {
                lanNotify(
                    context,
                    profile.value,
                    watch.added,
                )
            }
        }
    }
    val output = (listOf(summary) + lines).joinToString("\n")
    action.output = output
    record("${targets.first()} – ${targets.last()}", output)
}
