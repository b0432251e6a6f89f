/*
 * Scans the link's network for the given service types, publishes the results to Compose state,
 * and writes a text report to the action and to the record callback. Entries are set to null
 * first, and are filled only if the active network still matches the link.
 */
package com.ralrero.telcoaio.android

import android.content.Context
import android.net.nsd.NsdServiceInfo

import androidx.compose.runtime.MutableState

internal suspend fun LanBonjour.discoverScan(
    context: Context,
    link: LanLink,
    types: List<String>,
    network: LanNetwork,
    profileKey: String,
    action: LanAction,
    record: (String, String) -> Unit,
    watch: Boolean,
    entries: MutableState<List<NsdServiceInfo>?>,
    snapshotProfile: MutableState<String?>,
    baseline: MutableState<LanBaseline?>,
    profile: MutableState<String>
) {
    entries.value = null
    val result = scan(context, link.network, types)
    // Discard the results if the active network changed during the scan
    if (network.current()?.network != link.network) throw InputError(R.string.lan_network_changed)
    entries.value = result
    snapshotProfile.value = profileKey
    val keys = result.map { LanBonjour.key(it) }.toSet()
    val sections = ArrayList<String>()
    sections += context.getString(R.string.lan_services_count, keys.size)
    // The added and missing sections appear only in watch mode once a baseline exists, and an
    // empty list prints a dash.
    if (watch && baseline.value != null) {
        val changes = LanChanges.compare(baseline.value!!.services, keys)
        sections += context.getString(R.string.lan_watch_added) + "\n" + changes.added.joinToString("\n").ifEmpty { "—" }
        sections += context.getString(R.string.lan_watch_missing) + "\n" + changes.missing.joinToString("\n").ifEmpty { "—" }
    }
    val output = sections.joinToString("\n\n")
    action.output = output
    // Watch runs are recorded under the trimmed profile name and other runs under the first type,
    // so an empty types list throws; the body is the report followed by the sorted keys.
    record(if (watch) profile.value.trim() else types.first(), (listOf(output) + keys.sorted()).joinToString("\n"))
}
