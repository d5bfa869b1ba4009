/*
 * Wraps MainActivity.requirePro as a function value; ConferenceStartAction passes it to each
 * conference session it creates.
 */
package com.lorrera.app

internal class ConferenceFlowProGate(private val activity: MainActivity) : (String, () -> Unit) -> Unit {
    override fun invoke(feat: String, cb: () -> Unit) {
        activity.requirePro(feat, cb)
    }
}
