/*
 * Send function bound to an engine: each datagram and target address it receives is passed
 * straight to the engine's sendUdpRaw.
 */
package com.lorrera.app

import java.net.InetSocketAddress

internal class AndroidPeerEngineHandleUdpDatagramTr3(
    private val receiver: AndroidPeerEngine,
) : (ByteArray, InetSocketAddress) -> Unit {
    override fun invoke(data: ByteArray, address: InetSocketAddress) {
        receiver.sendUdpRaw(data, address)
    }
}
