/*
 * Starts a conference for the given peer ids and mode, using newly created room credentials.
 */
package com.lorrera.app

internal class ConferenceStartAction(
    private val act: MainActivity,
    private val eng: AndroidPeerEngine,
) : (List<String>, String) -> Unit {
    override fun invoke(ids: List<String>, mode: String) {
        val room = ZFCrypto.createRoomCredentials()
        // Any running conference is stopped first; activeConference is set to the new session only
        // after the session is shown.
        act.activeConference?.stop()
        val session = ZFConferenceSession(
            act,
            eng,
            room.first,
            room.second,
            act.displayName,
            eng.primaryBroker,
            mode,
            ConferenceProGate(act),
        )
        session.show(ids)
        act.activeConference = session
    }
}
