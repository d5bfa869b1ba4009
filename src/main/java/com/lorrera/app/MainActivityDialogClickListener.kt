/*
 * Turns a dialog button click into a call to MainActivity.handleDialogConfirm, passing along the
 * engine, button names, mid and display name given at construction.
 */
package com.lorrera.app

import android.content.DialogInterface

internal class MainActivityDialogClickListener(
    private val activity: MainActivity,
    private val eng: AndroidPeerEngine,
    private val okName: String,
    private val cancelName: String,
    private val mid: String,
    private val displayName: String,
) : DialogInterface.OnClickListener {
    override fun onClick(dlg: DialogInterface, which: Int) =
        MainActivity.handleDialogConfirm(activity, eng, okName, cancelName, mid, displayName, dlg, which)
}
