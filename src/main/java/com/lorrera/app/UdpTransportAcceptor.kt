/*
 * Callback that stores an engine, a vname and a call id; when a UDP transport arrives, it passes
 * all three to engine.awaitOpenAndAccept.
 */
package com.lorrera.app

internal class UdpTransportAcceptor(
    private val engine: AndroidPeerEngine,
    private val vname: String,
    private val callId: String,
) : (UdpP2PTransport) -> Unit {
    override fun invoke(tr: UdpP2PTransport) {
        engine.awaitOpenAndAccept(tr, vname, callId)
    }
}
