/*
 * Activates a license key for an email through licenseMgr, then on the UI thread refreshes the
 * license views and reports the result.
 */
package com.lorrera.app

import androidx.appcompat.app.AlertDialog

internal class LicenseActivationAction(
    private val act: MainActivity,
    private val raw: String,
    private val mail: String,
    private val onAct: (() -> Unit)?,
) : () -> Unit {
    override fun invoke() {
        val (ok, msg) = act.licenseMgr.activate(raw, mail)
        act.runOnUiThread {
            act.refreshLicenseUi()
            AlertDialog.Builder(act)
                .setTitle(if (ok) "✅ PRO Lisans Aktif" else "Lisans Hatası")
                .setMessage(msg)
                .setPositiveButton("Tamam") { _, _ -> if (ok) onAct?.invoke() }
                .show()
        }
    }
}
