/*
 * Dials a target, then on the UI thread either reports the error or stores the new transport in
 * ZFSessionHolder and opens SessionActivity.
 */
package com.lorrera.app

import android.content.Intent

import androidx.appcompat.app.AlertDialog

internal class StartConnectAction(
    private val eng: AndroidPeerEngine,
    private val target: String,
    private val act: MainActivity,
) : () -> Unit {
    override fun invoke() {
        // A null transport means failure, and err gives the reason; progress updates go to
        // ConnectStatusReporter.
        val (tr, err) = eng.dial(target, act.displayName, ConnectStatusReporter(act))
        act.runOnUiThread {
            if (tr == null) {
                act.connectStatus.text = "✕ $err"
                AlertDialog.Builder(act)
                    .setTitle("Bağlantı Kurulamadı")
                    .setMessage(err)
                    .setPositiveButton("Tamam", null)
                    .show()
            } else {
                act.connectStatus.text = ""
                ZFSessionHolder.activeViewerTransport = tr
                ZFSessionHolder.activeViewerTarget = target
                ZFSessionHolder.activeViewerName = act.displayName
                // Records the target and its transport kind as a recent entry, then reloads the
                // list so the entry shows.
                act.saveRecent(target, tr.transportKind)
                act.reloadRecent()
                act.startActivity(Intent(act, SessionActivity::class.java))
            }
        }
    }
}
