/*
 * Renders the screen for one probe tool and drives a ProbeToolsModel held per tool by the
 * activity. Target host, ping duration mode and the geolocation flag stay in saveable UI state
 * until the run button passes them to model.start, and editing the target calls model.reset so old
 * results are dropped. The model's samples feed a latency chart, its report is shown and can be
 * recorded, and hops with a place get a route map and map links. A lifecycle observer stops the
 * model when the activity stops outside a configuration change. Small helpers format numbers and
 * grade link quality.
 */
package com.ralrero.telcoaio.android

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModelProvider

/**
 * Null, NaN and infinite values print as a dash; finite values get two decimals in the device
 * locale.
 */
fun number(n: Double?) = if (n == null || !n.isFinite()) "—" else "%.2f".format(locale = java.util.Locale.getDefault(), n)
fun ms(n: Double?) = if (n == null || !n.isFinite()) "—" else number(n) + " ms"
/**
 * Gives null for an empty list instead of dividing by zero.
 */
fun List<Double>.mean() = if (isEmpty()) null else sum() / size
// Grades a link: loss decides first, then each latency and jitter threshold crossed lowers the grade.
fun quality(avg: Double?, jitter: Double?, loss: Double): String {
  // A missing average grades F no matter what the loss is.
  if (loss >= 10 || avg == null) return "F"
  if (loss >= 5) return "D"
  if (loss >= 2) return "C"
  // Score counts crossed thresholds and ranges from 0 to 7; for avg 45, jitter 20 and loss 1 it is
  // 1 + 2 + 1 = 4.
  val score = listOf(30, 60, 120).count { avg >= it } + listOf(5, 15, 30).count { (jitter ?: 0.0) >= it } + (if (loss >= .5) 1 else 0)
  // Eight grades cover every score from 0 through 7, so the index stays in range; score 4 maps to
  // C.
  return listOf("A+", "A", "B", "C", "C", "D", "D", "D")[score]
}

@Composable
fun ProbeToolsScreen(tool: String, initialTarget: String = "", recentTargets: List<String> = emptyList()) {
  val activity = LocalActivity.current as ComponentActivity
  val context = LocalContext.current
  // Held through rememberUpdatedState so the lifecycle observer and dispose block, created once
  // per activity and model, still call the latest recorder.
  val record by rememberUpdatedState(LocalRecordDiagnostic.current)
  // The key includes the tool, so each tool gets its own model in the activity's ViewModel store,
  // and that model survives rotation.
  val model = remember(activity, tool) { ViewModelProvider(activity)["probe-$tool", ProbeToolsModel::class.java] }
  // Uses the passed target, or the model's last destination if that is blank; the keys restart the
  // saved text when tool or initialTarget change.
  var host by rememberSaveable(tool, initialTarget) { mutableStateOf(initialTarget.ifBlank { model.destination }) }
  // Opening the screen with a target other than the one the idle model last probed clears the old
  // results; a running probe is left alone.
  LaunchedEffect(initialTarget) { if (initialTarget.isNotBlank() && model.destination.isNotBlank() && initialTarget != model.destination && !model.running) model.reset() }
  // Index into the ping duration labels below (0 to 2), passed on to model.start.
  var mode by rememberSaveable { mutableIntStateOf(0) }
  var locate by rememberSaveable { mutableStateOf(false) }
  // menu and noBrowser use remember, not rememberSaveable, so they reset after a configuration
  // change.
  var menu by remember { mutableStateOf(false) }
  var noBrowser by remember { mutableStateOf(false) }
  // Stops the probe when the activity goes away for good, but not across configuration changes.
  DisposableEffect(activity, model) {
    val observer = LifecycleEventObserver { _, event ->
      if (event == Lifecycle.Event.ON_STOP && !activity.isChangingConfigurations) model.stop(record)
    }
    activity.lifecycle.addObserver(observer)
    onDispose {
      activity.lifecycle.removeObserver(observer)
      // Leaving the screen also stops the probe, except during a configuration change, when the
      // activity-scoped model keeps running.
      if (!activity.isChangingConfigurations) model.stop(record)
    }
  }
  Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
    // Any tool not listed here, speed_test included, shows the speed note.
    val note = when (tool) {
      "ping" -> R.string.probe_ping_note
      "global_ping" -> R.string.probe_global_note
      "traceroute" -> R.string.probe_trace_note
      "mtr" -> R.string.probe_mtr_note
      else -> R.string.probe_speed_note
    }
    Text(stringResource(note), style = MaterialTheme.typography.bodyMedium)
    // speed_test takes no target. Each edit resets the model, so shown results always match the
    // host that is typed.
    if (tool != "speed_test") OutlinedTextField(host, { host = it; model.reset() }, singleLine = true, enabled = !model.running, modifier = Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.probe_target)) }, placeholder = { Text("1.1.1.1") })
    // The current host and blanks are filtered out before take, so they never use up any of the
    // five slots.
    val recent = recentTargets.distinct().filter { it != host && it.isNotBlank() }.take(5)
    if (tool != "speed_test" && recent.isNotEmpty()) Choice(stringResource(R.string.recent_targets), "…", recent, !model.running) { host = it; model.reset() }
    if (tool == "ping") {
      val labels = listOf(R.string.probe_five, R.string.probe_two_min, R.string.probe_continuous)
      Box {
        OutlinedButton({ menu = true }, enabled = !model.running) { Text(stringResource(labels[mode]) + "  ▾") }
        DropdownMenu(menu, { menu = false }) { labels.forEachIndexed { i, l -> DropdownMenuItem({ Text(stringResource(l)) }, { mode = i; menu = false }) } }
      }
    }
    if (tool == "traceroute") Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(locate, { locate = it }, enabled = !model.running); Text(stringResource(R.string.probe_geo)) }
    // Enabled while running so a probe can be cancelled; otherwise it needs a target, except for
    // speed_test.
    Button({ if (model.running) model.stop(record) else model.start(tool, host, mode, locate, record) }, enabled = model.running || host.isNotBlank() || tool == "speed_test") { Text(stringResource(if (model.running) R.string.cancel else R.string.run)) }
    if (model.running) LinearProgressIndicator(Modifier.fillMaxWidth())
    if (model.error.isNotEmpty()) Text(model.error, color = MaterialTheme.colorScheme.error)
    if (model.samples.isNotEmpty()) {
      Text(stringResource(R.string.probe_chart), style = MaterialTheme.typography.titleSmall)
      // Only the newest 60 samples are drawn.
      val points = model.samples.takeLast(60)
      val line = MaterialTheme.colorScheme.primary
      val failed = MaterialTheme.colorScheme.error
      val axis = MaterialTheme.colorScheme.outlineVariant
      Canvas(Modifier.fillMaxWidth().height(80.dp)) {
        // The chart top is the largest measured latency, at least 0.1; with no replies at all it
        // defaults to 1.0.
        val ceiling = points.mapNotNull { it.ms }.maxOrNull()?.coerceAtLeast(.1) ?: 1.0
        drawLine(axis, Offset(0f, size.height - 2f), Offset(size.width, size.height - 2f))
        var previous: Offset? = null
        points.forEachIndexed { i, sample ->
          val x = 3f + (size.width - 6f) * i / (points.size - 1).coerceAtLeast(1)
          // Higher latency plots higher: with height 100, ceiling 50 and 25 ms, y = 3 + 94 × 0.5 =
          // 50.
          val y = sample.ms?.let { 3f + (size.height - 6f) * (1 - it / ceiling).toFloat() }
          val point = y?.let { Offset(x, it) }
          // Lost samples are marked on the baseline in the error color.
          point?.let { previous?.let { p -> drawLine(line, p, it, 2.dp.toPx()) }; drawCircle(line, 2.dp.toPx(), it) }
            ?: drawCircle(failed, 2.dp.toPx(), Offset(x, size.height - 3f))
          // A lost sample sets previous to null, so the line breaks at the gap instead of bridging
          // it.
          previous = point
        }
      }
    }
    if (model.report.isNotBlank()) {
      // While a probe runs, the partial report can be recorded as a diagnostic.
      if (model.running) OutlinedButton({ record(model.destination, model.report) }) { Text(stringResource(R.string.probe_snapshot)) }
      DiagnosticOutput(model.destination, model.report)
    }
    // Only hops with a resolved place are mapped and listed.
    val located = model.hops.filter { it.place != null }
    if (located.isNotEmpty()) {
      ProbeRouteMap(located)
      located.forEach { hop ->
        val place = hop.place!!
        // Opens OpenStreetMap centred on the hop at zoom 8; if no app can handle the link, a
        // notice is shown below instead.
        TextButton({ try { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.openstreetmap.org/?mlat=${place.lat}&mlon=${place.lon}#map=8/${place.lat}/${place.lon}"))) } catch (_: ActivityNotFoundException) { noBrowser = true } }) { Text("${hop.ttl} · ${place.name}  ↗") }
      }
    }
    if (noBrowser) Text(stringResource(R.string.unavailable_browser))
  }
}
