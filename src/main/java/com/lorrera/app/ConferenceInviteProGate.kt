/*
 * Wraps MainActivity.requirePro as a function value taking a feature name and a callback.
 */
package com.lorrera.app

internal class ConferenceInviteProGate(private val activity: MainActivity) : (String, () -> Unit) -> Unit {
    override fun invoke(feat: String, cb: () -> Unit) {
        activity.requirePro(feat, cb)
    }
}
