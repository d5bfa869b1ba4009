package com.lorrera.app

import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket

/** A connected TCP transport pair on loopback, keyed as the engine keys it: (host end, viewer end). */
fun tcpPair(callId: String = "test-call-0001"): Pair<TcpP2PTransport, TcpP2PTransport> {
    val hostKp = ZFCrypto.EphemeralKeyPair(); val viewerKp = ZFCrypto.EphemeralKeyPair()
    ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { srv ->
        val v = Socket(srv.inetAddress, srv.localPort)
        val h = srv.accept()
        fun tr(s: Socket, kp: ZFCrypto.EphemeralKeyPair, peer: ZFCrypto.EphemeralKeyPair, host: Boolean) =
            TcpP2PTransport(s, DataInputStream(BufferedInputStream(s.getInputStream())), DataOutputStream(s.getOutputStream()),
                kp.deriveSession(peer.pubB64, callId, host), "Test TCP")
        return tr(h, hostKp, viewerKp, true) to tr(v, viewerKp, hostKp, false)
    }
}

/** Polls [cond] for up to [ms], running the main looper's due tasks between polls (engine threads post to it). */
fun waitUntil(ms: Long = 15000, cond: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        if (cond()) return true
        Thread.sleep(50)
    }
    return false
}
