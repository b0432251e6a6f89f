/*
 * Publishes up to three dynamic launcher shortcuts and drives a home-screen widget that shows the
 * last fetched public address. The shortcuts and the widget body both open MainActivity through
 * routeIntent, which carries a tool's name under ROUTE. The widget's button broadcasts REFRESH
 * back to the provider. onReceive then runs refresh, which stores address, time and status in the
 * "ip_widget" preferences and calls show to redraw every widget. show reads only those
 * preferences, so onUpdate redraws without any network work.
 */
package com.ralrero.telcoaio.android

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.widget.RemoteViews
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Extra key under which routeIntent stores the tool's enum name.
 */
const val ROUTE = "com.ralrero.telcoaio.android.TOOL"
private const val REFRESH = "com.example.telcoaio.android.REFRESH_IP"

fun registerShortcuts(context: Context) {
    val manager = context.getSystemService(ShortcutManager::class.java) ?: return
    // Does nothing while updates would be throttled; a later call tries again.
    if (manager.isRateLimitingActive) return
    // take caps the list at the launcher's limit, so a limit of 2 keeps PING and PUBLIC_IP. Each
    // shortcut's id is the tool's enum name, which the comparison below relies on.
    val shortcuts = listOf(Tool.PING, Tool.PUBLIC_IP, Tool.SERVICE_MONITOR).take(manager.maxShortcutCountPerActivity).map {
        ShortcutInfo.Builder(context, it.name).setShortLabel(context.getString(it.title)).setIcon(Icon.createWithResource(context, R.drawable.app_icon)).setIntent(routeIntent(context, it)).build()
    }
    // Only replace the shortcuts when ids or labels changed, to spare the rate limit
    if (manager.dynamicShortcuts.associate { it.id to it.shortLabel.toString() } != shortcuts.associate { it.id to it.shortLabel.toString() }) {
        manager.dynamicShortcuts = shortcuts
    }
}

/**
 * CLEAR_TOP with SINGLE_TOP hands the intent to an existing MainActivity at the top of the task
 * instead of stacking a new one.
 */
fun routeIntent(context: Context, tool: Tool): Intent = Intent(context, MainActivity::class.java)
    .setAction(Intent.ACTION_VIEW)
    .putExtra(ROUTE, tool.name)
    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)

/**
 * The home-screen widget: the last public address and its status, kept in the preferences
 * "ip_widget". Its button sends [REFRESH] here; a tap elsewhere opens the Public IP tool.
 */
class PublicIpWidget : AppWidgetProvider() {
    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) = show(context, manager, ids)

    override fun onReceive(context: Context, intent: Intent) {
        // super keeps AppWidgetProvider's handling of the standard widget broadcasts, which reach
        // onUpdate through it.
        super.onReceive(context, intent)
        if (intent.action != REFRESH) return
        // goAsync keeps the broadcast alive after onReceive returns. The finally releases it even
        // when refresh throws.
        val pending = goAsync()
        CoroutineScope(Dispatchers.Main).launch {
            try {
                refresh(context)
            } finally {
                pending.finish()
            }
        }
    }

    companion object {
        /** Fetches the address through the Public IP tool's endpoint, stores it and redraws every widget. */
        private suspend fun refresh(context: Context) {
            val prefs = context.getSharedPreferences("ip_widget", Context.MODE_PRIVATE)
            val manager = context.getSystemService(ConnectivityManager::class.java)
            val capabilities = manager?.activeNetwork?.let { manager.getNetworkCapabilities(it) }
            // With no active network or no capabilities, status is "offline" and the stored
            // address and time stay unchanged.
            val status = if (capabilities == null) "offline" else try {
                // Address and time are written only after publicAddress returns, so a throw leaves
                // both as they were.
                prefs.edit().putString("ip", Diagnostics(context).publicAddress()).putLong("time", System.currentTimeMillis()).apply()
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) "cell" else "seen"
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // A failure keeps the last address.
                "failed"
            }
            // Written in every branch, in its own edit after the address edit.
            prefs.edit().putString("status", status).apply()
            val widgets = AppWidgetManager.getInstance(context)
            show(context, widgets, widgets.getAppWidgetIds(ComponentName(context, PublicIpWidget::class.java)))
        }

        private fun show(context: Context, manager: AppWidgetManager, ids: IntArray) {
            val prefs = context.getSharedPreferences("ip_widget", Context.MODE_PRIVATE)
            // Built for every status but used only by "seen" and "cell", which refresh stores only
            // after it has saved a time.
            val seen = context.getString(R.string.widget_seen, DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(prefs.getLong("time", 0))))
            // A missing or unknown status, as before the first refresh, shows the unchecked text.
            val status = when (prefs.getString("status", null)) {
                "seen" -> seen
                "cell" -> seen + " · " + context.getString(R.string.widget_cell)
                "failed" -> context.getString(R.string.widget_failed)
                "offline" -> context.getString(R.string.widget_offline)
                else -> context.getString(R.string.widget_unchecked)
            }
            val refresh = PendingIntent.getBroadcast(context, 0, Intent(context, PublicIpWidget::class.java).setAction(REFRESH), PendingIntent.FLAG_IMMUTABLE)
            // FLAG_UPDATE_CURRENT refreshes the extras of a matching PendingIntent that already
            // exists.
            val open = PendingIntent.getActivity(context, 0, routeIntent(context, Tool.PUBLIC_IP), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            val views = RemoteViews(context.packageName, R.layout.public_ip_widget).apply {
                // Shows a dash until an address has been stored.
                setTextViewText(R.id.widget_ip, prefs.getString("ip", null) ?: "—")
                setTextViewText(R.id.widget_status, status)
                setOnClickPendingIntent(R.id.widget_refresh, refresh)
                setOnClickPendingIntent(R.id.widget_root, open)
            }
            // The same views go to every id passed, so all widgets look alike.
            manager.updateAppWidget(ids, views)
        }
    }
}
