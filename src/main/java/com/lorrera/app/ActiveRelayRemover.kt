/*
 * Removal callback that drops a relay from engine.activeRelays by its topic key; an unknown key
 * changes nothing.
 */
package com.lorrera.app

internal class ActiveRelayRemover(
    private val engine: AndroidPeerEngine,
) : (String) -> Unit {
    override fun invoke(t: String) {
        engine.activeRelays.remove(t)
    }
}
