/*
 * Checks the ZFCrypto helpers and the three packet transports with real keys. One part covers ID
 * checking, formatting and invite parsing. Another covers signals bound to an ID and an age limit,
 * session keys tied to role and call, and the replay window. The rest covers TCP framing, UDP
 * ordering between frames and reliable packets, and relay framing through the public HiveMQ
 * broker. Each transport pair shares sessions derived from two ephemeral key pairs, with opposite
 * roles on the two ends.
 */
package com.lorrera.app

import java.io.DataOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CryptoTransportTest {
    @Test fun idsAndInviteParsing() {
        assertTrue(ZFCrypto.isValidId("123-456-789"))
        // A leading zero and a length of eight digits are both refused.
        assertFalse(ZFCrypto.isValidId("023456789")); assertFalse(ZFCrypto.isValidId("12345678"))
        assertEquals("123 456 789", ZFCrypto.formatId("123456789")); assertEquals("12-34", ZFCrypto.formatId("12-34"))
        // Spaces and dashes inside a number are allowed. The ten-digit run is skipped, the repeat
        // of 123456789 is dropped, and first-seen order is kept.
        assertEquals(listOf("123456789", "987654321"), ZFCrypto.parseInviteIds("ara 123-456 789, 987 654 321, 1234567890, 123-456 789"))
        // Digit groups are joined across spaces until they make nine digits.
        assertEquals(listOf("123456789"), ZFCrypto.parseInviteIds("12 34 56 789"))
    }

    @Test fun sealedSignalsOpenOnlyForTheirIdWithinTheAgeWindow() {
        val blob = ZFCrypto.sealSignal("123456789", JSONObject().put("kind", "offer"))
        assertEquals("offer", ZFCrypto.openSignal("123456789", blob, 60.0)!!.getString("kind"))
        assertNull(ZFCrypto.openSignal("123456788", blob))
        // Changing one byte of the blob makes opening fail.
        assertNull(ZFCrypto.openSignal("123456789", blob.copyOf().also { it[20] = (it[20] + 1).toByte() }))
        Thread.sleep(30)
        // An age limit of 0.01 rejects the blob after the 30 ms pause.
        assertNull(ZFCrypto.openSignal("123456789", blob, 0.01))
    }

    @Test fun sessionKeysPairUpByRoleAndCall() {
        val h = ZFCrypto.EphemeralKeyPair(); val v = ZFCrypto.EphemeralKeyPair()
        val hs = h.deriveSession(v.pubB64, "call-1", true); val vs = v.deriveSession(h.pubB64, "call-1", false)
        assertEquals(hs.sasCode, vs.sasCode); assertArrayEquals(hs.sessionTag, vs.sessionTag)
        val ct = hs.encrypt(0, "merhaba".toByteArray(), byteArrayOf(1))
        assertEquals("merhaba", String(vs.decrypt(0, ct, byteArrayOf(1))!!))
        // Decrypting counter 0 a second time fails, so each counter opens only once.
        assertNull(vs.decrypt(0, ct, byteArrayOf(1)))
        // A session cannot open what it sealed itself, so the two roles use different directions.
        assertNull(hs.decrypt(1, hs.encrypt(1, byteArrayOf(9), byteArrayOf()), byteArrayOf()))
        val other = v.deriveSession(h.pubB64, "call-2", false)
        // A different call id gives different keys and a different SAS code.
        assertNull(other.decrypt(2, hs.encrypt(2, byteArrayOf(9), byteArrayOf()), byteArrayOf()))
        assertNotEquals(hs.sasCode, other.sasCode)
        assertTrue(vs.verifyPunchMac(1, ByteArray(8), hs.makePunchMac(1, ByteArray(8))))
        // The punch MAC is bound to its counter: made for 1, it fails for 2.
        assertFalse(vs.verifyPunchMac(2, ByteArray(8), hs.makePunchMac(1, ByteArray(8))))
    }

    @Test fun replayWindow() {
        val w = ZFCrypto.ReplayWindow()
        assertFalse(w.checkAndMark(-1))
        assertTrue(w.checkAndMark(5)); assertFalse(w.checkAndMark(5))
        // After 5000, 2952 (2048 below) is refused and 2953 (2047 below) is accepted. 4000 is
        // inside the window and unseen, so it passes.
        assertTrue(w.checkAndMark(5000)); assertFalse(w.checkAndMark(2952)); assertTrue(w.checkAndMark(2953)); assertTrue(w.checkAndMark(4000))
    }

    private fun frameOf(p: Pair<Byte, ByteArray>): List<Int> {
        assertEquals(1.toByte(), p.first)
        val b = ByteBuffer.wrap(p.second)
        // Header layout: an int, a byte and four shorts, 13 bytes in all, followed by the payload,
        // whose length is the last entry.
        return listOf(b.int, b.get().toInt(), b.short.toInt(), b.short.toInt(), b.short.toInt(), b.short.toInt(), p.second.size - 13)
    }

    @Test fun tcpFramingCarriesFramesAndRefusesBadLengths() {
        val (h, v) = tcpPair()
        h.sendFrame(7, 1, 10, 20, 300, 200, ByteArray(5000) { it.toByte() })
        h.sendPacket(3, ByteArray(0))
        assertEquals(listOf(7, 1, 10, 20, 300, 200, 5000), frameOf(v.recvPacket()!!))
        assertEquals(3.toByte(), v.recvPacket()!!.first)
        h.close(); assertNull(v.recvPacket())
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { srv ->
            val raw = Socket(srv.inetAddress, srv.localPort); val s = srv.accept()
            val t = TcpP2PTransport(s, java.io.DataInputStream(s.getInputStream()), DataOutputStream(s.getOutputStream()), v.crypto, "t")
            // A raw peer sends a length of 5 and five zero bytes; recvPacket must return null
            // rather than a packet.
            DataOutputStream(raw.getOutputStream()).apply { writeInt(5); write(ByteArray(5)); flush() }
            assertNull(t.recvPacket())
        }
    }

    @Test fun udpReliablePacketWaitsForRoomBehindFrames() {
        val kp = ZFCrypto.EphemeralKeyPair(); val kp2 = ZFCrypto.EphemeralKeyPair()
        val ends = arrayOfNulls<UdpP2PTransport>(2); val addr = InetSocketAddress(InetAddress.getLoopbackAddress(), 9)
        fun end(i: Int, c: ZFCrypto.SessionCrypto) = UdpP2PTransport({ d, _ ->
            ends[1 - i]!!.handleDatagram(d[8], ByteBuffer.wrap(d, 9, 8).long, d.copyOfRange(0, 17), d.copyOfRange(17, d.size), addr)
        }, addr, c) {}.also { ends[i] = it }
        val a = end(0, kp.deriveSession(kp2.pubB64, "u", true)); val b = end(1, kp2.deriveSession(kp.pubB64, "u", false))
        // The frames and the reliable packet come from another thread. The receiver drains all 256
        // frames first, then must get "tam" within 5 s.
        thread { repeat(256) { a.sendFrame(it, 0, 0, 0, 1, 1, byteArrayOf(1)) }; a.sendPacket(2, "tam".toByteArray()) }
        Thread.sleep(300)
        repeat(256) { assertEquals(1.toByte(), b.recvPacket()!!.first) }
        assertEquals("tam", String(CompletableFuture.supplyAsync { b.recvPacket()!! }.get(5, TimeUnit.SECONDS).second))
        a.close(); b.close()
    }

    @Test fun relayFramingOverTheBroker() {
        val kp = ZFCrypto.EphemeralKeyPair(); val kp2 = ZFCrypto.EphemeralKeyPair()
        val (t1, t2) = ZFCrypto.relayTopics("relay-test")
        val relays = arrayOfNulls<MqttRelayTransport>(2)
        // Each client passes what it receives to its relay, and the topics are crossed so that
        // each side reads what the other writes.
        val clients = (0..1).map { i -> MqttTlsClient("broker.hivemq.com", 8883) { _, p -> relays[i]?.feedMqtt(p) } }
        clients[0].subscribe(t2); clients[1].subscribe(t1); clients.forEach { it.start() }
        assertTrue(waitUntil(20000) { clients.all { it.connected } })
        val a = MqttRelayTransport(clients[0], t1, t2, kp.deriveSession(kp2.pubB64, "c", true)) {}.also { relays[0] = it }
        val b = MqttRelayTransport(clients[1], t2, t1, kp2.deriveSession(kp.pubB64, "c", false)) {}.also { relays[1] = it }
        Thread.sleep(500)
        a.sendFrame(3, 0, 0, 0, 640, 480, ByteArray(60_000) { (it % 13).toByte() })
        // A 60,000-byte frame must arrive whole, with every header field intact.
        assertEquals(listOf(3, 0, 0, 0, 640, 480, 60_000), frameOf(b.recvPacket()!!))
        a.close()
        // After the sender closes, the receiver's recvPacket returns null.
        assertNull(b.recvPacket())
        clients.forEach { it.stopClient() }
    }
}
