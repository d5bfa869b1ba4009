/*
 * Wraps MainActivity.requirePro as a function value taking a feature name and a callback.
 * MainActivity hands it to a conference it joins by invite, and ConferenceStartAction to each
 * conference session it creates.
 */
package com.lorrera.app

internal class ConferenceProGate(private val activity: MainActivity) : (String, () -> Unit) -> Unit {
    override fun invoke(feat: String, cb: () -> Unit) {
        activity.requirePro(feat, cb)
    }
}
