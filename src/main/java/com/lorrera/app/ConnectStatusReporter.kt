/*
 * Shows each dial progress message in connectStatus, prefixed with an hourglass, through the UI
 * thread.
 */
package com.lorrera.app

internal class ConnectStatusReporter(private val activity: MainActivity) : (String) -> Unit {
    override fun invoke(msg: String) {
        activity.runOnUiThread { activity.connectStatus.text = "⏳ $msg" }
    }
}
