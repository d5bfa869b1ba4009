/*
 * Callback that completes the captured future with the transport it receives; if the future is
 * already completed, its first value stays.
 */
package com.lorrera.app

import java.util.concurrent.CompletableFuture

internal class UdpReadyCompleter(
    private val udpReady: CompletableFuture<UdpP2PTransport>,
) : (UdpP2PTransport) -> Unit {
    override fun invoke(tr: UdpP2PTransport) {
        udpReady.complete(tr)
    }
}
