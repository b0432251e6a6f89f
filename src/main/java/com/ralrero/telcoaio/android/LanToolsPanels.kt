/*
 * Two Compose panels for LAN tools share a pattern: inputs and buttons are disabled while
 * `action.running` is true, and work runs through `action.run` or fails via `action.fail`. The
 * sweep panel builds a default range from the link's IPv4 subnet and turns the first address and
 * count into a target list. It passes that list into `runLanSweep` together with the progress,
 * results and baseline state holders. With a store it also needs a profile name, can save results
 * as a baseline and lists hosts with watch labels. The wake panel keeps a persisted device list
 * with add, edit, delete, undo and reorder, and sends wake packets only over a local link.
 */
package com.ralrero.telcoaio.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import java.math.BigInteger
import java.text.DateFormat
import java.util.Date
import java.util.UUID

@Composable
fun LanSweepPanel(
    link: LanLink?,
    network: LanNetwork,
    inventory: Boolean,
    store: LanStore? = null
) {
    val context = LocalContext.current
    val record = LocalRecordDiagnostic.current
    val action = rememberLanAction()
    val address = link?.ipv4
    val subnet =
        address?.let { Addressing.subnet("${it.address.hostAddress}/${it.prefixLength}") }
    // The field is keyed on the address string, so a new address resets it to the subnet's first
    // address, or empty when there is no subnet.
    val first = rememberSaveable(address?.toString()) { mutableStateOf(subnet?.first.orEmpty()) }
    val count = rememberSaveable(address?.toString()) {
        // The default count is the usable host count capped at 8. A usable count of 2 starts at
        // "2", anything above 8 starts at "8", and no subnet gives "1".
        mutableStateOf(subnet?.usable?.min(BigInteger.valueOf(8))?.toString() ?: "1")
    }
    // Progress uses plain `remember`, so unlike the fields above it is not restored after
    // recreation.
    val progress = remember { mutableStateOf("") }
    val profile = rememberSaveable { mutableStateOf("") }
    // `joinToString` writes null parts as "null", so a missing interface or gateway still gives a
    // distinct, stable key.
    val profileKey = listOf(
        "hosts",
        profile.value.trim(),
        link?.properties?.interfaceName,
        subnet?.network,
        subnet?.prefix,
        link?.gateway
    ).joinToString("|")
    // Baseline and last results are tracked per profile and sweep range
    val sweepKey = "$profileKey|${first.value.trim()}|${count.value.trim()}"
    // Editing the profile, first address or count changes `sweepKey` and reloads the baseline from
    // the store; this is null without a store.
    val watchBaseline = remember(sweepKey) { mutableStateOf(store?.baseline(sweepKey)) }
    // Results reset to null on each key change, which hides the save button until a sweep for this
    // exact range fills them.
    val loadedResults = remember(sweepKey) { mutableStateOf<Set<String>?>(null) }
    if (store != null) {
        Text(stringResource(R.string.lan_watch_ip_help))
        LanInput(R.string.lan_profile, profile.value, !action.running) {
            profile.value = it; action.output = ""
        }
        watchBaseline.value?.let {
            val time = DateFormat.getDateTimeInstance().format(Date(it.time))
            Text(stringResource(R.string.lan_hosts_stamp, time, it.services.size))
        }
        LanAlertSwitch(store)
    }
    Text(stringResource(if (inventory) R.string.lan_inventory_help else R.string.lan_sweep_help))
    if (link?.isLocal == true && subnet != null) {
        Text("${link.properties.interfaceName}  ·  ${subnet.network}/${subnet.prefix}")
    } else {
        Text(stringResource(R.string.lan_require_private))
    }
    LanInput(R.string.lan_first, first.value, !action.running) {
        first.value = it; action.output = ""
    }
    LanInput(R.string.lan_count, count.value, !action.running) {
        count.value = it; action.output = ""
    }
    // With a store, a blank profile disables the run button so that no baseline is written under
    // an unnamed profile.
    val profileReady = store == null || profile.value.isNotBlank()
    LanRun(
        action,
        R.string.lan_sweep_run,
        link?.isLocal == true && address != null && profileReady
    ) {
        // An unparsable count becomes 0, and the resulting null or empty target list is reported
        // as an invalid range below.
        val targets = address?.let {
            LanSweep.targets(
                it.address.address,
                it.prefixLength,
                first.value,
                count.value.toIntOrNull() ?: 0
            )
        }
        val interfaceName = link?.properties?.interfaceName
        if (targets.isNullOrEmpty() || interfaceName == null) {
            action.fail(R.string.lan_invalid_range)
            return@LanRun
        }
        action.run {
            // `link` is non-null here because `interfaceName` was read from it and checked above.
            runLanSweep(targets, network, link!!, context, store, action, record, loadedResults, progress, interfaceName, inventory, watchBaseline, profile)
        }
    }
    if (action.running && progress.value.isNotEmpty()) Text(progress.value)
    if (store != null) {
        loadedResults.value?.let {
            OutlinedButton(
                { watchBaseline.value = store.saveBaseline(sweepKey, it); action.output = context.getString(R.string.lan_baseline_saved) },
                enabled = !action.running
            ) { Text(stringResource(R.string.lan_save_baseline)) }
        }
        // Adding to a Set yields a Set, so a host in both results and baseline appears once, in
        // string order.
        val hosts =
            (loadedResults.value.orEmpty() + watchBaseline.value?.services.orEmpty()).sorted()
        // Keying by profile and host keeps each label's state from carrying over to another
        // profile or host.
        for (host in hosts) key(profileKey, host) {
            LanWatchLabel(store, profileKey, host)
        }
    }
}

@Composable
fun LanWakePanel(store: LanStore, link: LanLink?) {
    val context = LocalContext.current
    val record = LocalRecordDiagnostic.current
    val action = rememberLanAction()
    // The device list is read from the store once; after that, `commit` keeps memory and storage
    // in step.
    val devices = remember { mutableStateOf(store.devices()) }
    // `editing` holds the id being edited; null means saving adds a new device with a fresh UUID.
    val editing = rememberSaveable { mutableStateOf<String?>(null) }
    val name = rememberSaveable { mutableStateOf("") }
    val mac = rememberSaveable { mutableStateOf("") }
    val broadcast = rememberSaveable { mutableStateOf("255.255.255.255") }
    val port = rememberSaveable { mutableStateOf("9") }
    fun load(device: LanDevice) {
        editing.value = device.id; name.value = device.name; mac.value = device.mac
        broadcast.value = device.host; port.value = device.port.toString()
    }

    fun clear() {
        editing.value = null; name.value = ""; mac.value = ""
        broadcast.value = "255.255.255.255"; port.value = "9"
    }

    // `undo` holds the list as it was before the last delete, and a Undo button appears while it
    // is set.
    val undo = remember { mutableStateOf<List<LanDevice>?>(null) }
    // Any change to the list drops the pending undo and persists the new list
    fun commit(list: List<LanDevice>) {
        undo.value = null
        devices.value = list
        store.save(list)
    }

    Text(stringResource(R.string.lan_wake_help))
    LanInput(R.string.lan_device_name, name.value, !action.running) { name.value = it }
    LanInput(R.string.lan_mac, mac.value, !action.running) { mac.value = it }
    LanInput(R.string.lan_broadcast, broadcast.value, !action.running) { broadcast.value = it }
    LanInput(R.string.lan_port, port.value, !action.running) { port.value = it }
    if (link?.isLocal != true) Text(stringResource(R.string.lan_require_wifi))
    fun send(mac: String, host: String, port: Int) =
        action.run {
            // The link is checked again inside the action, because saved-device buttons call this
            // too and the link can change after composition.
            if (link?.isLocal != true) throw InputError(R.string.lan_require_wifi)
            LanWake.send(mac, host, port, link.network)
            val output = context.getString(R.string.lan_wol_sent, host, port)
            action.output = output
            record(mac, output)
        }
    LanRun(action, R.string.lan_send, link?.isLocal == true) {
        send(mac.value, broadcast.value, port.value.toIntOrNull() ?: 0)
    }
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        OutlinedButton(
            {
                val savedPort = port.value.toIntOrNull()
                // A device is saved only with a non-blank name, a MAC that `LanWake.packet`
                // accepts, a broadcast address parsing to four bytes and a port from 1 to 65535.
                if (
                    name.value.isBlank() || LanWake.packet(mac.value) == null ||
                    Addressing.literal(broadcast.value.trim())?.size != 4 ||
                    savedPort !in 1..65535
                ) {
                    action.fail(R.string.lan_invalid_save); return@OutlinedButton
                }
                val device = LanDevice(
                    editing.value ?: UUID.randomUUID().toString(),
                    name.value.trim(), mac.value.trim(), broadcast.value.trim(), savedPort!!
                )
                val list = devices.value
                // An existing id is replaced in place so the list order is kept; otherwise the
                // device is appended.
                commit(
                    if (list.any { it.id == device.id }) list.map {
                        if (it.id == device.id) device else it
                    } else list + device
                )
                clear()
            },
            enabled = !action.running
        ) { Text(stringResource(R.string.lan_save_device)) }
        // Cancel shows only while editing and restores the default broadcast and port.
        if (editing.value != null) TextButton(::clear) {
            Text(stringResource(R.string.cancel))
        }
    }
    if (devices.value.isNotEmpty()) {
        Text(
            stringResource(R.string.lan_saved_devices),
            style = MaterialTheme.typography.titleMedium
        )
    }
    for ((index, device) in devices.value.withIndex()) {
        Column(
            Modifier.fillMaxWidth(),
            Arrangement.Top,
            Alignment.Start
        ) {
            Text(device.name, style = MaterialTheme.typography.titleMedium)
            Text("${device.mac} · ${device.host}:${device.port}")
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                TextButton(
                    {
                        send(device.mac, device.host, device.port)
                    },
                    enabled = !action.running && link?.isLocal == true,
                ) { Text(stringResource(R.string.lan_send)) }
                TextButton(
                    { load(device) },
                    enabled = !action.running
                ) { Text(stringResource(R.string.lan_edit)) }
                TextButton(
                    {
                        val previous = devices.value
                        val next = previous.filterNot { it.id == device.id }
                        // `commit` clears `undo`, so the previous list must be stored after it.
                        commit(next)
                        undo.value = previous
                        // Deleting the device being edited also clears the form, so a later save
                        // does not bring it back under the old id.
                        if (editing.value == device.id) clear()
                    },
                    enabled = !action.running
                ) { Text(stringResource(R.string.lan_delete)) }
            }
            // Move up removes the item and inserts it one slot earlier; for example, index 2
            // becomes index 1 and the item that was there moves down.
            if (index > 0) TextButton(
                {
                    commit(
                        devices.value.toMutableList()
                            .apply { add(index - 1, removeAt(index)) })
                },
                enabled = !action.running
            ) { Text(stringResource(R.string.lan_move_up)) }
        }
    }
    // Undo goes through `commit`, which saves the restored list and clears `undo` again.
    undo.value?.let { TextButton({ commit(it) }) { Text(stringResource(R.string.lan_undo)) } }
}
