/*
 * Renders one of several LAN tools, chosen by a string key, and keeps them all fed with the
 * current network link. LanToolsScreen follows the link through a flow from LanNetwork and picks a
 * panel, discarding panel state whenever the tool or the network changes. Each panel drives its
 * background work through a LanAction from rememberLanAction, and LanRun shows that action's
 * run/cancel button, progress, error and output. LanInfo shows link, Wi-Fi, public address,
 * interface and device details. LanDiscover browses services of one type, or in watch mode scans
 * all common types and compares them with a baseline saved per profile.
 */
package com.ralrero.telcoaio.android

import android.Manifest
import android.content.pm.PackageManager
import android.net.NetworkCapabilities
import android.net.nsd.NsdServiceInfo
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date

@Composable
fun LanToolsScreen(tool: String) {
    val context = LocalContext.current
    val network = remember(context) { LanNetwork(context) }
    // The flow is remembered so recomposition keeps one collection instead of restarting it. Its
    // initial value comes from network.current(), so the first frame already shows a link before
    // the flow emits.
    val link by remember(network) { network.watch() }.collectAsState(remember(network) { network.current() })
    val store = remember(context) { LanStore(context) }
    // State never crosses tools or networks: keyed on the tool and the current link's network.
    key(tool, link?.network) {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            when (tool) {
                "network_info" -> LanInfo(network, link)
                "network_watch" -> {
                    // Saveable so the hosts/services choice survives configuration changes, but it
                    // sits inside key(), so switching tool or network resets it to hosts.
                    var fullMode by rememberSaveable { mutableStateOf(false) }
                    Row {
                        TextButton(onClick = { fullMode = false }) { Text(stringResource(R.string.lan_watch_hosts)) }
                        TextButton(onClick = { fullMode = true }) { Text(stringResource(R.string.lan_watch_services)) }
                    }
                    if (fullMode) LanDiscover(link, network, store, watch = true) else LanSweepPanel(link, network, true, store)
                }
                "wol" -> LanWakePanel(store, link)
                "bonjour" -> LanDiscover(link, network, store, watch = false)
                "lan_scan" -> LanSweepPanel(link, network, true)
                "ping_sweep" -> LanSweepPanel(link, network, false)
            }
        }
    }
}

@Composable
fun rememberLanAction(): LanAction {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A new LanAction is made only when the context or scope changes. Work launched on a
    // rememberCoroutineScope is cancelled when this composable leaves composition, for example
    // when the surrounding key changes.
    return remember(context, scope) { LanAction(context, scope) }
}

@Composable
fun LanInput(label: Int, value: String, enabled: Boolean = true, update: (String) -> Unit) {
    // Input is capped at 160 characters, so pasting 200 characters keeps only the first 160.
    OutlinedTextField(value, { update(it.take(160)) }, Modifier.fillMaxWidth(), enabled, label = { Text(stringResource(label)) }, singleLine = true)
}

@Composable
fun LanRun(action: LanAction, label: Int, enabled: Boolean = true, onClick: () -> Unit) {
    // While running, the button stays enabled even when enabled is false, and a click stops the
    // task instead of starting another, so a running task can always be cancelled.
    Button(onClick = { if (action.running) action.stop() else onClick() }, Modifier.testTag("lan_run"), enabled = enabled || action.running) { Text(stringResource(if (action.running) R.string.cancel else label)) }
    if (action.running) LinearProgressIndicator(Modifier.fillMaxWidth())
    action.error.takeIf(String::isNotBlank)?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    if (action.output.isNotBlank()) SelectionContainer { Text(action.output, Modifier.testTag("lan_result")) }
}

@Composable
private fun LanInfo(network: LanNetwork, link: LanLink?) {
    val context = LocalContext.current
    val record = LocalRecordDiagnostic.current
    val action = rememberLanAction()
    var precise by rememberSaveable { mutableStateOf(false) }
    var updateSsid by remember { mutableIntStateOf(0) }
    var locationRequested by rememberSaveable { mutableStateOf(false) }
    // A grant of only coarse location, or a denial, leaves precise false and sets
    // locationRequested, which shows the unavailable message. Bumping updateSsid forces the Wi-Fi
    // details to be read again.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
        precise = grants[Manifest.permission.ACCESS_FINE_LOCATION] == true
        locationRequested = !precise
        updateSsid++
    }
    if (link == null) Text(stringResource(R.string.lan_disconnected)) else {
        remember(context, link) { network.details(context, link) }.forEach { (label, value) -> LanField(label, value) }
        if (link.capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            OutlinedButton({
                // When fine location is already granted, the dialog is skipped and the details
                // refresh at once. Otherwise coarse and fine are requested together.
                if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) { precise = true; locationRequested = false; updateSsid++ } else permission.launch(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION))
            }) { Text(stringResource(R.string.lan_wifi_details)) }
            // updateSsid is a key so every press re-reads Wi-Fi even if precise did not change. An
            // exception from wifi() yields an empty list instead of crashing composition.
            val wifi = remember(network, link, precise, updateSsid) { runCatching { network.wifi(precise) }.getOrDefault(emptyList()) }
            wifi.forEach { (label, value) -> LanField(label, value) }
            // The message appears after a request that did not grant fine location, or when
            // precise access returned no SSID entry.
            if (locationRequested || (precise && wifi.none { it.first == R.string.lan_ssid })) Text(stringResource(R.string.lan_wifi_unavailable))
        }
    }
    // Disabled with no link. The lookup runs inside the action, so its output and errors appear
    // through LanRun.
    LanRun(action, R.string.lan_get_public, enabled = link != null) { action.run { publicIp(context, action, record) } }
    // Interfaces are read again only when the link changes.
    val interfaces = remember(link) { network.interfaces() }
    if (interfaces.isNotEmpty()) LanField(R.string.lan_interfaces, interfaces.joinToString("\n\n"))
    val configuration = LocalConfiguration.current
    // The configuration is a key so device details are re-read after configuration changes.
    remember(network, context, configuration) { network.device(context) }.forEach { (label, value) -> LanField(label, value) }
}

@Composable private fun LanField(label: Int, value: String) { Column { Text(stringResource(label), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium); SelectionContainer { Text(value) } } }

@Composable private fun LanDiscover(link: LanLink?, network: LanNetwork, store: LanStore, watch: Boolean) {
    val context = LocalContext.current
    val record = LocalRecordDiagnostic.current
    val action = rememberLanAction()
    var type by rememberSaveable { mutableStateOf(LanBonjour.types.first()) }
    val profileState = rememberSaveable { mutableStateOf("") }
    var profileName by profileState
    var menu by remember { mutableStateOf(false) }
    // null means no scan has produced results yet. discoverScan fills this state, together with
    // resultsProfileState, through the state objects it is handed.
    val resultsState = remember { mutableStateOf<List<NsdServiceInfo>?>(null) }
    var results by resultsState
    val resultsProfileState = remember { mutableStateOf<String?>("") }
    val resultsProfile by resultsProfileState
    val subnet = link?.ipv4?.let { auto -> Addressing.subnet("${auto.address.hostAddress}/${auto.prefixLength}") }
    // Identifies the network profile a baseline belongs to.
    val profile = listOf(profileName.trim(), link?.properties?.interfaceName, subnet?.network, subnet?.prefix, link?.gateway?.joinToString()).joinToString("|")
    // Missing parts join as "null", e.g. "home|wlan0|null|null|". The baseline is reloaded from
    // the store whenever this profile string changes.
    val baselineState = remember(profile) { mutableStateOf(store.baseline(profile)) }
    var baseline by baselineState
    Text(stringResource(if (watch) R.string.lan_watch_help else R.string.lan_discover_help))
    if (watch) {
        // Editing the profile clears results and output so nothing from the previous profile stays
        // on screen.
        LanInput(R.string.lan_profile, profileName, !action.running) { profileName = it; results = null; action.output = "" }
        // Shows when the baseline was saved, in the default locale's date-time format, and how
        // many services it holds.
        baseline?.let { Text(stringResource(R.string.lan_baseline_stamp, DateFormat.getDateTimeInstance().format(Date(it.time)), it.services.size)) }
    } else {
        // Choosing a common type clears the previous results, as typing a type does.
        Box { OutlinedButton({ menu = true }, enabled = !action.running) { Text(stringResource(R.string.lan_common_types)) }; DropdownMenu(menu, { menu = false }) { LanBonjour.types.forEach { item -> DropdownMenuItem({ Text(item) }, { type = item; menu = false; results = null; action.output = "" }) } } }
        LanInput(R.string.lan_service_type, type, !action.running) { type = it; results = null; action.output = "" }
    }
    if (link?.isLocal != true) Text(stringResource(R.string.lan_require_wifi))
    // Enabled only on a local link, and in watch mode only once a profile name is set.
    LanRun(action, R.string.lan_discover, link?.isLocal == true && (!watch || profileName.isNotBlank())) {
        // Watch mode scans every common type. Otherwise LanBonjour.type may reject the input,
        // leaving the list empty and reporting an invalid service.
        val types = if (watch) LanBonjour.types else listOfNotNull(LanBonjour.type(type))
        // The baseline and profileName are passed as states so the running task reads their
        // latest values rather than the ones captured at launch.
        if (types.isEmpty()) action.fail(R.string.lan_invalid_service) else link?.let { action.run { LanBonjour.discoverScan(context, it, types, network, profile, action, record, watch, resultsState, resultsProfileState, baselineState, profileState) } }
    }
    results?.let { services ->
        if (watch && profile == resultsProfile) OutlinedButton({ baseline = store.saveBaseline(profile, services.map(LanBonjour::key).toSet()); action.output = context.getString(R.string.lan_baseline_saved) }, enabled = !action.running) { Text(stringResource(R.string.lan_save_baseline)) }
        services.forEach { service ->
            if (watch) Text(LanBonjour.key(service)) else OutlinedButton({ action.run { LanBonjour.resolveService(context, service, action, record) } }, enabled = !action.running) { Text(LanBonjour.key(service)) }
        }
    }
}
