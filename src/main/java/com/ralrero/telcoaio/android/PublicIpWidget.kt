package com.ralrero.telcoaio.android

import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon

/**
 * Intent extra key; its value is a Tool enum name.
 */
const val ROUTE = "com.ralrero.telcoaio.android.TOOL"
private const val REFRESH = "com.example.telcoaio.android.REFRESH_IP"

fun registerShortcuts(context: Context) {
    // Without a ShortcutManager service there is nothing to register, so return quietly.
    val manager = context.getSystemService(ShortcutManager::class.java) ?: return
    if (manager.isRateLimitingActive) return
    // Trimmed to the per-activity limit so setting the list cannot exceed it.
    val shortcuts = listOf(Tool.PING, Tool.PUBLIC_IP, Tool.SERVICE_MONITOR).take(manager.maxShortcutCountPerActivity).map {
        ShortcutInfo.Builder(context, it.name).setShortLabel(context.getString(it.title)).setIcon(Icon.createWithResource(context, R.drawable.app_icon)).setIntent(routeIntent(context, it)).build()
    }
    // Only replace the shortcuts when ids or labels changed, to spare the rate limit
    if (manager.dynamicShortcuts.associate { it.id to it.shortLabel.toString() } != shortcuts.associate { it.id to it.shortLabel.toString() }) {
        manager.dynamicShortcuts = shortcuts
    }
}

/**
 * CLEAR_TOP with SINGLE_TOP reuses a running MainActivity instead of stacking another.
 */
fun routeIntent(context: Context, tool: Tool): Intent = Intent(context, MainActivity::class.java)
    .setAction(Intent.ACTION_VIEW)
    .putExtra(ROUTE, tool.name)
    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
