/*
 * Activates a license from the raw key and email, then on the UI thread toasts the returned
 * message and runs onOk only on success.
 */
package com.lorrera.app

import android.widget.Toast

internal class RequireProAction(private val lm: ZFLicenseManager, private val raw: String, private val emailTxt: String,
                                private val activity: SessionActivity, private val onOk: () -> Unit) : () -> Unit {
    override fun invoke(){
        val (ok, msg) = lm.activate(raw, emailTxt)
        activity.runOnUiThread { Toast.makeText(activity, msg, Toast.LENGTH_LONG).show(); if (ok) onOk() }
    }
}
