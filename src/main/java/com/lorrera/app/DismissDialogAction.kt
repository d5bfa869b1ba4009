/*
 * Callback that dismisses the given dialog when invoked.
 */
package com.lorrera.app

import android.app.Dialog

internal class DismissDialogAction(private val dialog: Dialog) : () -> Unit {
    override fun invoke(){ dialog.dismiss() }
}
