/*
 * Runs network probes (route tracing, repeated ping, multi-site ping, speed test) from a view
 * model and exposes their progress as Compose state. A call to start resets state, bumps a
 * generation counter and launches one coroutine whose tool branch rewrites the report text as
 * results arrive. Finished or stopped runs hand the destination and report to the caller's record
 * callback. The generation counter lets reset and stop detach an older job, so its late error,
 * record or running update is dropped.
 */
package com.ralrero.telcoaio.android

import android.app.Application
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class ProbeToolsModel(app: Application) : AndroidViewModel(app) {
    private val ctx get() = getApplication<Application>()
    private fun localize(id: Int): String = ctx.getString(id)
    internal val remote = ProbeRemote()
    /**
     * Holds at most the newest 600 echoes, while sent keeps counting every attempt.
     */
    var samples by mutableStateOf(emptyList<Echo>()); private set
    var sent by mutableIntStateOf(0); private set
    var hops by mutableStateOf(emptyList<RouteHop>()); private set
    var report by mutableStateOf(""); private set
    var error by mutableStateOf(""); private set
    var running by mutableStateOf(false); private set
    var destination by mutableStateOf(""); private set
    private var job: Job? = null
    /**
     * Each reset or stop increments this. A job compares it with the value captured at launch
     * before touching error, running or record.
     */
    private var generation = 0

    fun reset() { generation += 1; job?.cancel(); running = false; error = ""; samples = emptyList(); sent = 0
        hops = emptyList(); report = ""; destination = "" }

    /**
     * Does nothing when idle. A non-empty partial report is recorded with the cancellation text
     * appended. Because generation changes first, the cancelled job's own record and error
     * handling are skipped.
     */
    fun stop(record: (String, String) -> Unit) {
        if (!running) return
        generation += 1; job?.cancel(); running = false
        error = localize(R.string.cancelled); if (report.isNotEmpty()) record(destination, "$report\n$error")
    }

    /**
     * Only ping reads mode: 0 stops after five probes, 1 after about two minutes, and other values
     * loop until cancelled. locate only affects traceroute.
     */
    fun start(tool: String, raw: String, mode: Int, locate: Boolean, record: (String, String) -> Unit) {
        reset(); val current = generation
        // The speed test always targets its own host and ignores raw.
        destination = if (tool == "speed_test") "speed.cloudflare.com" else raw.trim(); running = true
        job = viewModelScope.launch { try {
            when (tool) {
                "mtr", "traceroute" -> { val ip = DeviceProbe.resolve(destination); fun show(rows: List<RouteHop>) {
                    // Each callback replaces all hops and rebuilds the whole report, so partial
                    // routes show as they grow.
                    hops = rows; report = "$destination ($ip)\n" + rows.joinToString("\n") { hopLine(it) } }
                    if (tool == "mtr") DeviceProbe.mtr(ip) { show(it) } else {
                        DeviceProbe.route(ip) { show(it) }; if (locate) {
                        // Geolocation runs only after the route finishes. Each public address is
                        // looked up once, and failures are cached as null so repeated hops reuse
                        // them. A 350 ms pause follows each new lookup.
                        val cache = linkedMapOf<String, ProbePlace?>()
                        for (hop in hops.toList()) { val addr = hop.echo.ip ?: continue
                            if (!publicProbeIp(addr)) continue; if (!cache.containsKey(addr)) { cache[addr] =
                                try { remote.geo(addr) } catch (failure: IOException) { null }; delay(350) }
                            // Hops are matched by ttl, so only the current hop gains a place.
                            show(hops.map { if (it.ttl == hop.ttl) it.copy(place = cache[addr]) else it }) }
                        if (hops.all { it.place == null }) report += "\n" + localize(R.string.probe_no_geo) } }
                }
                "ping" -> { val ip = DeviceProbe.resolve(destination); val begin = SystemClock.elapsedRealtime()
                    // Each round sends one echo and then waits for the remainder of one second
                    // measured from the round's start.
                    while (true) { val round = SystemClock.elapsedRealtime(); samples = (samples + DeviceProbe.once(ip)).takeLast(600)
                        sent += 1; report = pingReport(ip); if (mode == 0 && sent >= 5) break
                        // With begin at 0, a round starting at 119000 gives 120000 and stops, so
                        // the next round would not start before two minutes.
                        if (mode == 1 && round + 1000 - begin >= 120000) break
                        delay((1000 - (SystemClock.elapsedRealtime() - round)).coerceAtLeast(0L)); if (!isActive) break } }
                "global_ping" -> remote.global(destination) { rows -> if (rows.isNotEmpty()) report = rows.joinToString("\n\n") { row ->
                    val status = when (row.status) { "finished" -> localize(R.string.probe_finished)
                        "in-progress" -> localize(R.string.probe_pending); "failed" -> localize(R.string.probe_failed)
                        "offline" -> localize(R.string.probe_offline); else -> row.status }
                    val lost = row.loss?.let { "${number(it)}%" } ?: "—"
                    "${row.site}  ·  $status\n${row.ip}\n${localize(R.string.probe_range)}  ${ms(row.min)} / ${ms(row.avg)} / ${ms(row.max)}\n${localize(R.string.probe_loss)}  $lost" } }
                "speed_test" -> { val latest = sortedMapOf<Int, SpeedReading>()
                    // Keyed by stage, so a newer reading replaces an older one and the report
                    // lists stages in ascending order. The stage indexes the idle, download and
                    // upload labels.
                    remote.speed { reading -> latest[reading.stage] = reading
                        report = latest.values.joinToString("\n\n") { phase ->
                            val label = localize(listOf(R.string.probe_idle, R.string.probe_down, R.string.probe_up)[phase.stage])
                            val values = phase.latency.mapNotNull { it }
                            // Null latency entries count as lost requests, so 10 entries with 2
                            // nulls give 20%.
                            val loss = if (phase.latency.isEmpty()) "—" else "${number((phase.latency.size - values.size) * 100.0 / phase.latency.size)}%"
                            listOfNotNull(label, phase.rate?.let { "${number(it)} Mbps" },
                                "${localize(R.string.probe_range)}  ${listOf(values.minOrNull(), values.mean(), values.maxOrNull()).joinToString(" / ") { ms(it) }}",
                                "${localize(R.string.probe_jitter)}  ${ms(pingJitter(values))}  ·  ${localize(R.string.probe_request_loss)}  $loss").joinToString("\n") }
                        val average = (0..2).map { latest[it]?.latency.orEmpty().mapNotNull { item -> item }.mean() }
                        // The grade appears only when all three stage averages exist. The increase
                        // is the worse of the download and upload averages minus the idle average,
                        // floored at 0. The grade index is the number of thresholds reached: idle
                        // 20, download 55 and upload 40 give an increase of 35, which reaches 5
                        // and 30, so the grade is "B".
                        if (average.all { it != null }) { val increase = (maxOf(average[1]!!, average[2]!!) - average[0]!!).coerceAtLeast(0.0)
                            val bloatGrade = listOf("A+", "A", "B", "C", "D", "F")[listOf(5, 30, 60, 100, 200).count { increase >= it }]
                            report += "\n\n" + localize(R.string.probe_bloat) + "  " + bloatGrade + "  (+${ms(increase)})" } } }
            }
            // A detached job or a blank report records nothing.
            if (current == generation && report.isNotBlank()) record(destination, report)
            } catch (caught: CancellationException) { throw caught
                } catch (caught: Exception) { if (current == generation) error = if (caught is InputError) localize(caught.resource) else ctx.getString(R.string.network_error, caught.localizedMessage.orEmpty()) }
                finally { if (current == generation) running = false } }
    }

    /**
     * Without per-hop samples, the line shows the single echo time. With samples, it shows
     * answered/total and loss, where an echo counts as answered when it has an IP: 7 of 10 gives
     * "7/10" and 30%.
     */
    private fun hopLine(hop: RouteHop): String { val label = when (hop.echo.kind) { EchoKind.REPLY -> localize(R.string.probe_destination)
        EchoKind.UNREACHABLE -> localize(R.string.probe_unreachable); EchoKind.TIMEOUT -> localize(R.string.probe_no_reply)
        EchoKind.HOP -> "TTL" }; val metrics = if (hop.samples.isEmpty()) ms(hop.echo.ms)
        else hop.samples.mapNotNull { it.ms }.let { values -> val answered = hop.samples.count { it.ip != null }
            "$answered/${hop.samples.size}  ·  ${localize(R.string.probe_loss)} ${number((hop.samples.size - answered) * 100.0 / hop.samples.size)}%  ·  ${localize(R.string.probe_range)} ${listOf(values.minOrNull(), values.mean(), values.maxOrNull()).joinToString("/") { ms(it) }}" }
        val place = hop.place?.let { "  ·  ${it.name} (${number(it.lat)}, ${number(it.lon)})" }.orEmpty()
        return "${hop.ttl}.  ${hop.echo.ip ?: "*"}  ·  $label  ·  $metrics$place" }

    private fun pingReport(address: String): String { val values = samples.filter { it.kind == EchoKind.REPLY }.mapNotNull { it.ms }
        // Loss is measured over the retained window of up to 600 echoes, not over every echo sent.
        // Only replies with a time count as received.
        val jitter = pingJitter(values); val loss = (samples.size - values.size) * 100.0 / samples.size
        val title = listOf("$destination ($address)", ctx.getString(R.string.probe_sample_count, sent, samples.size, values.size),
            "${localize(R.string.probe_loss)}  ${number(loss)}%  ·  ${localize(R.string.probe_quality)}  ${quality(values.mean(), jitter, loss)}",
            "${localize(R.string.probe_range)}  ${listOf(values.minOrNull(), values.mean(), values.maxOrNull()).joinToString(" / ") { ms(it) }}",
            "P50 / P95 / P99  ${listOf(50, 95, 99).joinToString(" / ") { ms(percentile(values, it)) }}",
            "${localize(R.string.probe_jitter)}  ${ms(jitter)}")
        val tail = samples.takeLast(60)
        // Rows show the newest 60 echoes with absolute numbers: after 700 sent, the window starts
        // at #641.
        val rows = tail.mapIndexed { index, echo ->
            val value = when (echo.kind) { EchoKind.REPLY -> ms(echo.ms); EchoKind.TIMEOUT -> localize(R.string.probe_no_reply)
                EchoKind.UNREACHABLE -> localize(R.string.probe_unreachable); EchoKind.HOP -> "TTL" }
            "#${sent - tail.size + index + 1}  ${echo.ip ?: "—"}  $value" }
        return title.joinToString("\n") + "\n\n" + rows.joinToString("\n") }
}
