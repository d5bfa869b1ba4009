/*
 * Callback that finishes the session activity when invoked.
 */
package com.lorrera.app

private class FinishAction(private val activity: SessionActivity) : () -> Unit {
    override fun invoke(){ activity.finish() }
}
