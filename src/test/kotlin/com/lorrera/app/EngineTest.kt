/*
 * Two real AndroidPeerEngine instances inside the private test network of testnet/run.sh, one test
 * per connect path. Each path is steered only by the network: iptables rules that the test adds to
 * its own namespace and deletes again.
 */
package com.lorrera.app

import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlin.random.Random
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Tests build engines only through engine() or pair(), which add them to engines, and block paths
 * only through drop(), which adds each rule to rules. tearDown stops the engines, closes every
 * transport that reached onIncoming and deletes each recorded rule with -D and the same arguments,
 * so every test starts on an OUTPUT chain without its rules.
 */
@RunWith(RobolectricTestRunner::class)
class EngineTest {
    private val engines = ArrayList<AndroidPeerEngine>()
    private val rules = ArrayList<List<String>>()
    /**
     * Filled from the engines' own threads by the incoming callback, hence the copy-on-write list;
     * call() reads index 0, so a test expects exactly one incoming session.
     */
    private val incoming = CopyOnWriteArrayList<Pair<P2PTransport, String>>()
    /**
     * Collects the conference invites that reach any engine's invite callback.
     */
    private val invites = CopyOnWriteArrayList<JSONObject>()

    /**
     * Runs iptables on the OUTPUT chain with -w, which waits for the xtables lock, and fails the
     * test unless the exit status is 0.
     */
    private fun ipt(op: String, r: List<String>) =
        assertEquals(0, ProcessBuilder(listOf("iptables", "-w", op, "OUTPUT") + r).inheritIO().start().waitFor())
    /**
     * Splits on single spaces, so a rule cannot contain quoted arguments. The rule is recorded
     * only after ipt succeeded, because the assertion throws before the add.
     */
    private fun drop(rule: String) = rule.split(" ").let { ipt("-A", it); rules.add(it) }
    private fun dropLan() = drop("-p udp --dport 49501 -j DROP")
    private fun rejectTcp(h: AndroidPeerEngine) = drop("-p tcp --dport ${h.tcpPort} -j REJECT --reject-with tcp-reset")
    /**
     * Both engines share one address, so their sockets are told apart only by port; blocking both
     * directions leaves no UDP path between them.
     */
    private fun dropUdp(a: AndroidPeerEngine, b: AndroidPeerEngine) {
        drop("-p udp --sport ${a.udpPort} --dport ${b.udpPort} -j DROP"); drop("-p udp --sport ${b.udpPort} --dport ${a.udpPort} -j DROP")
    }

    // The rules go into the namespace of testnet/run.sh only, never into the machine's own.
    @Before fun inTestNet() = assertNotNull("run through testnet/run.sh", System.getProperty("jdk.net.hosts.file"))

    @After fun tearDown() {
        engines.forEach { it.stop() }
        incoming.forEach { it.first.close() }
        rules.forEach { ipt("-D", it) }
    }

    /**
     * nextInt(899999999) gives 0..899999998, so the ID lies in 100000000..999999998 and always has
     * nine digits.
     */
    private fun newId() = (100000000 + Random.nextInt(899999999)).toString()

    /**
     * The third callback collects invites. start() runs at once while the ports are assigned
     * later, which is why pair() polls them.
     */
    private fun engine(name: String) = AndroidPeerEngine(RuntimeEnvironment.getApplication(), newId(), name,
        { tr, n, _ -> incoming.add(tr to n) }, {}, { invites.add(it) }).also { engines.add(it); it.start() }

    /** Host and viewer, ready. Both share one address here, so a socket's punches to itself are dropped. */
    private fun pair(brokers: Boolean = true): Pair<AndroidPeerEngine, AndroidPeerEngine> {
        val h = engine("Ev"); val v = engine("Gözlemci")
        // Polls for up to 20000 until both engines have ports. When brokers is true, it also waits
        // until every MQTT client of both engines reports connected.
        assertTrue(waitUntil(20000) { h.tcpPort > 0 && h.udpPort > 0 && v.udpPort > 0 && (!brokers || (h.mqtts + v.mqtts).all { it.connected }) })
        for (p in listOf(h.udpPort, v.udpPort)) drop("-p udp --sport $p --dport $p -j DROP")
        Thread.sleep(500)
        return h to v
    }

    /**
     * Blocks for the next packet and requires type byte 2, a control packet; it returns the JSON
     * type field of the payload.
     */
    private fun ctrl(t: P2PTransport) = t.recvPacket()!!.let { assertEquals(2.toByte(), it.first); JSONObject(String(it.second)).getString("type") }

    /** Dials, then checks one onIncoming with the viewer's name, the kind on both ends and a control packet each way. */
    private fun call(v: AndroidPeerEngine, target: String, kind: String?): Pair<P2PTransport, P2PTransport> {
        // dial returns the transport and an error text; the error must be empty for the dial to
        // count as a success.
        val (vt, err) = v.dial(target, v.displayName) {}
        assertEquals("", err)
        assertTrue(waitUntil(10000) { incoming.isNotEmpty() })
        val (ht, name) = incoming[0]
        assertEquals(v.displayName, name)
        // A null kind skips the transport-kind check; ntfyWithoutBrokers uses this.
        if (kind != null) assertEquals(listOf(kind, kind), listOf(vt!!.transportKind, ht.transportKind))
        vt!!.sendCtrl(JSONObject().put("type", "ctrl_ping"))
        assertEquals("ctrl_ping", ctrl(ht))
        ht.sendCtrl(JSONObject().put("type", "ctrl_pong"))
        assertEquals("ctrl_pong", ctrl(vt))
        // Waiting 1.5 s and still counting one incoming session shows that no second path produced
        // a duplicate session for the same dial.
        Thread.sleep(1500)
        assertEquals(1, incoming.size)
        return vt to ht
    }

    /**
     * Sends frame 7 at 640x480 with random bytes and expects a type-1 packet on the other end.
     */
    private fun frame(a: P2PTransport, b: P2PTransport, size: Int) {
        val jpeg = Random.nextBytes(size)
        a.sendFrame(7, 0, 0, 0, 640, 480, jpeg)
        val p = b.recvPacket()!!
        assertEquals(1.toByte(), p.first)
        // The first 13 bytes of the received payload are the frame header; only the bytes after
        // them must match.
        assertArrayEquals(jpeg, p.second.copyOfRange(13, p.second.size))
    }

    @Test fun dialByIp() {
        val (h, v) = pair(false)
        call(v, "10.77.0.1:${h.tcpPort}", "Doğrudan TCP P2P")
        // With listening off, the same address must fail with an error and a null transport, and
        // it must not add a second incoming session.
        h.listenEnabled = false
        assertEquals(null to "10.77.0.1:${h.tcpPort} adresine doğrudan bağlanılamadı.", v.dial("10.77.0.1:${h.tcpPort}", "Gözlemci") {})
        assertEquals(1, incoming.size)
    }

    @Test fun lanDiscovery() {
        val (h, v) = pair()
        // With no rules added, dialling by ID must end on the transport kind checked here.
        call(v, h.peerId, "Yerel Ağ TCP P2P")
    }

    @Test fun signalledOverMqtt() {
        val (h, v) = pair()
        // With UDP to port 49501 and engine-to-engine UDP dropped, dialling by ID still has to end
        // in a TCP session.
        dropLan(); dropUdp(h, v)
        call(v, h.peerId, "LAN/VPN TCP P2P")
    }

    @Test fun udpHolePunch() {
        val (h, v) = pair()
        // TCP to the host's port is reset, so only UDP between the two sockets is left; frames
        // must cross both ways.
        dropLan(); rejectTcp(h)
        val (vt, ht) = call(v, h.peerId, "İnternet UDP P2P")
        frame(vt, ht, 6000); frame(ht, vt, 6000)
    }

    @Test fun mqttRelay() {
        val (h, v) = pair()
        // TCP, UDP and port 49501 are all blocked, leaving only the relay; 40000-byte frames cross
        // both ways.
        dropLan(); rejectTcp(h); dropUdp(h, v)
        val (vt, ht) = call(v, h.peerId, "Şifreli Yedek Tünel (E2EE)")
        frame(vt, ht, 40000); frame(ht, vt, 40000)
    }

    /** Mosquitto hands the viewer's first relay message to every broker client at once: one relay, the accepted one. */
    @Test fun relayBuiltOnceFromSeveralClients() {
        // This host is never started and has no invite callback; the routers below call it
        // directly.
        val h = AndroidPeerEngine(RuntimeEnvironment.getApplication(), newId(), "Ev", { tr, n, _ -> incoming.add(tr to n) }, {}).also { engines.add(it) }
        val routes = (0..1).map { MqttMessageRouter("", h).apply { client = MqttTlsClient("broker.emqx.io", 8883) { _, _ -> } } }
        repeat(300) { n ->
            val callId = "relay-call-$n"
            // Each round uses a fresh call ID and fresh key pairs, so the 300 rounds never share a
            // relay entry.
            val hk = ZFCrypto.EphemeralKeyPair(); val vk = ZFCrypto.EphemeralKeyPair()
            val (h2v, v2h) = ZFCrypto.relayTopics(callId)
            // Registers a pending relay under the viewer-to-host topic, with the host-side session
            // (flag true).
            h.pendingRelays[v2h] = AndroidPeerEngine.PendingRelay(callId, hk.deriveSession(vk.pubB64, callId, true), "Gözlemci", h2v)
            val aad = ByteBuffer.allocate(9).putLong(0).put(2).array()
            // The payload is the 9-byte AAD (long 0, byte 2) followed by ctrl_open_session
            // encrypted with the viewer-side session under that AAD.
            val open = aad + vk.deriveSession(hk.pubB64, callId, false).encrypt(0, """{"type":"ctrl_open_session"}""".toByteArray(), aad)
            val msg = ByteBuffer.allocate(9 + open.size).put('R'.code.toByte()).putInt(0).putShort(0).putShort(1).put(open).array()
            val go = AtomicInteger()
            // Each thread counts itself in and spins until both have started, so the two routers
            // handle the same message as close together as possible.
            routes.map { r -> thread { go.incrementAndGet(); while (go.get() < 2) Thread.onSpinWait(); r(v2h, msg) } }.forEach { it.join() }
            assertTrue(waitUntil(2000) { incoming.size == n + 1 })
            // Exactly one new session per round, and the transport kept in activeRelays is the
            // same object handed to onIncoming.
            assertSame(incoming[n].first, h.activeRelays[v2h])
        }
    }

    @Test fun ntfyWithoutBrokers() {
        // Resets outgoing TCP to port 8883, so no broker connection succeeds; pair(false)
        // therefore does not wait for brokers.
        drop("-p tcp --dport 8883 -j REJECT --reject-with tcp-reset")
        val (h, v) = pair(false)
        dropLan()
        call(v, h.peerId, null)
        // The dial succeeded, yet neither engine reports signalling ready.
        assertFalse(h.signalingReady || v.signalingReady)
    }

    @Test fun stunFromCoturn() {
        val h = engine("Ev")
        // Waits for natType to leave its initial value, then checks the mapped address, the mapped
        // port and the NAT type.
        assertTrue(waitUntil(15000) { h.natType != "Bilinmiyor" })
        assertEquals(listOf("10.77.0.1", h.udpPort, "Cone NAT (P2P Uyumlu)"), listOf(h.stunIp, h.stunUdpPort, h.natType))
    }

    @Test fun conferenceInviteOnce() {
        val (h, v) = pair()
        // A five-digit ID and the sender's own ID are both refused without sending.
        assertFalse(v.sendConferenceInvite("12345", "oda", "anahtar", "audio"))
        assertFalse(v.sendConferenceInvite(v.peerId, "oda", "anahtar", "audio"))
        assertTrue(v.sendConferenceInvite(h.peerId, "oda", "anahtar", "video"))
        // Three brokers and ntfy, polled every 5 s, all deliver it.
        Thread.sleep(7000)
        // Exactly one entry, so copies of the invite that arrive by several routes reach the
        // callback once.
        assertEquals(1, invites.size)
        assertEquals("oda", invites[0].getString("room_id"))
    }

    @Test fun dialErrors() {
        val v = engine("Gözlemci")
        assertTrue(waitUntil(20000) { v.mqtts.all { it.connected } })
        // A short ID, the engine's own ID and an unknown random ID each return a null transport
        // with their own error text.
        assertEquals(null to "Geçerli 9 haneli ID veya IP adresi girin.", v.dial("12345", "Gözlemci") {})
        assertEquals(null to "Kendi cihazınızın ID'sine bağlanamazsınız.", v.dial(v.peerId, "Gözlemci") {})
        assertEquals(null to "Karşı bilgisayara/cihaza ulaşılamadı. Uygulamanın açık olduğundan emin olun.", v.dial(newId(), "Gözlemci") {})
    }
}
