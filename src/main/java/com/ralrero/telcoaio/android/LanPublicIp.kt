/*
 * Runs the public IP diagnostic, then shows its text on the action and records it under the public
 * IP label.
 */
package com.ralrero.telcoaio.android

import android.content.Context

internal suspend fun publicIp(context: Context, action: LanAction, record: (String, String) -> Unit) {
    val output = Diagnostics(context).run(Query(Tool.PUBLIC_IP, ""))
    action.output = output
    record(context.getString(R.string.public_ip), output)
}
