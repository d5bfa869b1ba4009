/*
 * Callback that opens the session activity's files dialog when invoked.
 */
package com.lorrera.app

internal class ShowFilesAction(private val activity: SessionActivity) : () -> Unit {
    override fun invoke(){ activity.showFilesDialog() }
}
