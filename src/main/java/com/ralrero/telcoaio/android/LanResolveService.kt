/*
 * Resolves one discovered service, shows the resolved text on the action and records it under the
 * service's name.
 */
package com.ralrero.telcoaio.android

import android.content.Context
import android.net.nsd.NsdServiceInfo

internal suspend fun LanBonjour.resolveService(
    context: Context,
    info: NsdServiceInfo,
    action: LanAction,
    record: (String, String) -> Unit
) {
    val output = resolve(context, info)
    action.output = output
    record(info.serviceName, output)
}
