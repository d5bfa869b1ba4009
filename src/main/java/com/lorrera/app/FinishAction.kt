/*
 * Callback that finishes the session activity when invoked.
 */
package com.lorrera.app

internal class FinishAction(private val activity: SessionActivity) : () -> Unit {
    override fun invoke(){ activity.finish() }
}
