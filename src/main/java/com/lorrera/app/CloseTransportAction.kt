/*
 * Closes the activity's transport if there is one, ignoring any exception from close.
 */
package com.lorrera.app

internal class CloseTransportAction(private val activity: SessionActivity) : () -> Unit {
    override fun invoke(){ try { activity.tr?.close() } catch (_: Exception) {} }
}
