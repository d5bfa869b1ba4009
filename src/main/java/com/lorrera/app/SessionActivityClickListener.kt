/*
 * Adapts a dialog button click to onTextConfirmed, passing along the field, both callbacks,
 * license manager, activity, dialog and button index.
 */
package com.lorrera.app

import android.content.DialogInterface
import android.widget.EditText

internal class SessionActivityClickListener(val text: EditText, val onOk: () -> Unit, val manager: ZFLicenseManager, val activity: SessionActivity,
    val onCancel: () -> Unit) : DialogInterface.OnClickListener {
    override fun onClick(di:DialogInterface,i:Int){ onTextConfirmed(text, onOk, manager, activity, onCancel, di, i) }
}
