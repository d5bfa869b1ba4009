/*
 * Send function bound to an engine: each datagram and target address it receives is passed
 * straight to the engine's sendUdpRaw.
 */
package com.lorrera.app

import java.net.InetSocketAddress

internal class EngineUdpSender(
    private val engine: AndroidPeerEngine,
) : (ByteArray, InetSocketAddress) -> Unit {
    override fun invoke(data: ByteArray, address: InetSocketAddress) {
        engine.sendUdpRaw(data, address)
    }
}
