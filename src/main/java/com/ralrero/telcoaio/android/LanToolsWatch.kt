/*
 * Delivers watch-mode alerts about newly seen LAN hosts and supplies the Compose controls for
 * turning those alerts on and for labeling hosts. lanNotify posts at most one live notification
 * per profile. LanAlertSwitch keeps its on-screen state and store.alerts in step with the system
 * permission result. LanWatchLabel edits a per-host name and note through LanStore and reads them
 * back after each save.
 */
package com.ralrero.telcoaio.android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource

// --- watch-mode alerts ----------------------------------------------------

private const val watchChannel = "lan_watch"

/**
 * Posts one notification naming the newly seen hosts (at most four in the
 * body). Does nothing when notifications are off or not permitted.
 */
fun lanNotify(context: Context, profile: String, added: List<String>) {
    // A missing NotificationManager ends the call quietly, like the disabled and unpermitted cases
    // below.
    val nm = context.getSystemService(NotificationManager::class.java) ?: return
    if (!nm.areNotificationsEnabled()) return
    // POST_NOTIFICATIONS is a runtime permission only from API 33; older devices rely on the
    // enabled check above alone.
    if (Build.VERSION.SDK_INT >= 33 &&
        context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) !=
        android.content.pm.PackageManager.PERMISSION_GRANTED
    ) return
    // The channel is created on every call; the platform keeps an existing channel with the same
    // id.
    nm.createNotificationChannel(NotificationChannel(
        watchChannel, context.getString(R.string.lan_alerts),
        NotificationManager.IMPORTANCE_DEFAULT,
    ))
    // With six new hosts the body lists the first four, while the title still reports six.
    val body = added.take(4).joinToString()
    // The fixed tag plus the profile's hash as id means a new alert for the same profile replaces
    // the earlier one instead of stacking.
    nm.notify(watchChannel, profile.hashCode(), Notification.Builder(context, watchChannel)
        .setSmallIcon(android.R.drawable.ic_dialog_info)
        .setContentTitle(context.getString(R.string.lan_new_hosts, added.size, profile))
        .setContentText(body)
        .setAutoCancel(true)
        .build())
}

/**
 * The alerts switch. Asks for the notification permission when it is needed
 * and shows a hint when alerts cannot be delivered.
 */
@Composable fun LanAlertSwitch(store: LanStore) {
    val context = LocalContext.current
    // Starts off when the store says on but notifications are disabled system-wide, so the switch
    // reflects what can actually be delivered.
    var on by remember {
        mutableStateOf(store.alerts && context.getSystemService(NotificationManager::class.java)
            ?.areNotificationsEnabled() == true)
    }
    var denied by remember { mutableStateOf(false) }
    // A grant turns alerts on and saves that; a refusal saves off and shows the hint.
    val ask = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        on = granted
        store.alerts = granted
        denied = !granted
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Switch(
            checked = on,
            onCheckedChange = { want ->
                if (want && Build.VERSION.SDK_INT >= 33 &&
                    context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) !=
                    android.content.pm.PackageManager.PERMISSION_GRANTED
                ) {
                    // The switch state waits for the permission callback instead of changing here.
                    ask.launch(android.Manifest.permission.POST_NOTIFICATIONS)
                } else {
                    // Turning on with notifications disabled gives on=false and denied=true and
                    // saves false; turning off clears both.
                    val available = context.getSystemService(NotificationManager::class.java)
                        ?.areNotificationsEnabled() == true
                    on = want && available
                    denied = want && !available
                    store.alerts = on
                }
            },
        )
        Text(stringResource(R.string.lan_alerts))
    }
    if (denied) Text(stringResource(R.string.lan_alert_denied))
}

/** Inline name/note editor. Tap the host label to open it. */
@Composable fun LanWatchLabel(store: LanStore, profile: String, address: String) {
    var current by remember { mutableStateOf(store.annotation(profile, address)) }
    var editing by remember { mutableStateOf(false) }
    TextButton(onClick = { editing = true }) {
        Text(listOf(address, current.first, current.second)
            .filter { part -> part.isNotBlank() }.joinToString(" · "))
    }
    if (editing) {
        // These drafts are remembered inside the editing branch, so each reopen starts again from
        // the saved values.
        var name by remember { mutableStateOf(current.first) }
        var note by remember { mutableStateOf(current.second) }
        LanInput(R.string.lan_device_name, name) { name = it }
        LanInput(R.string.lan_note, note) { note = it }
        Row {
            // The label is re-read from the store after saving, so it shows what the store kept
            // rather than the raw drafts.
            OutlinedButton(onClick = {
                store.annotate(profile, address, name, note)
                current = store.annotation(profile, address)
                editing = false
            }) { Text(stringResource(R.string.lan_save_label)) }
            // Cancel closes the editor and leaves the saved label untouched.
            TextButton(onClick = { editing = false }) { Text(stringResource(R.string.cancel)) }
        }
    }
}
