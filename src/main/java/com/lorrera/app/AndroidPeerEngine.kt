/*
 * Runs one device's peer-to-peer connection engine for remote sessions. It listens for direct TCP
 * hellos, shares a single UDP socket between STUN replies and hole-punched sessions, answers LAN
 * multicast discovery, and exchanges sealed offers and answers through public MQTT brokers, with
 * ntfy HTTP polling as a fallback. start() launches the background threads and broker clients, and
 * stop() closes the sockets that unblock them. As host, an incoming offer leads handleHostOffer to
 * publish an answer, open a relay slot and punch UDP; as viewer, dial() tries the LAN, then races
 * TCP against UDP punching, then falls back to an MQTT relay. Every accepted transport, from any
 * path, goes through awaitOpenAndAccept and claimCallId, so one call id reaches onIncoming only
 * once.
 */
package com.lorrera.app

import android.content.Context
import android.net.wifi.WifiManager
import android.util.Base64
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cutoff for seenOffers: entries older than now minus 90,000 ms (90 s) are purged, so a repeated
 * call_id is ignored only within that window.
 */
private fun offerExpiry(now: Long) = now - 90000L
/**
 * Cutoff for seenConfInvites: 6 × 60 × 60 × 1000 = 21,600,000 ms, so a repeated invite id is
 * suppressed for six hours.
 */
private fun confInviteExpiry(now: Long) = now - 6 * 60 * 60 * 1000L

/**
 * peerId is compared against ids passed through ZFCrypto.normalizeId, so it has to be in that
 * form. onIncoming receives the transport, the viewer's name and the call id. onStatus receives a
 * status line about every 1.4 s. onConferenceInvite, when set, receives each newly seen decrypted
 * invite JSON.
 */
class AndroidPeerEngine(
    private val context: Context,
    val peerId: String,
    displayName: String,
    private val onIncoming: (P2PTransport, String, String) -> Unit,
    private val onStatus: (String) -> Unit,
    private val onConferenceInvite: ((JSONObject) -> Unit)? = null,
) {
    /**
     * Loop condition for every background thread started by start(). stop() clears it, and closing
     * the sockets makes the blocked threads exit.
     */
    @Volatile private var running = false
    /**
     * Both ports stay 0 until the listener threads bind. Answers built before then advertise 0,
     * and the shown peer-side code skips candidates whose port is not above 0.
     */
    @Volatile var tcpPort = 0
    @Volatile var udpPort = 0
    /**
     * Public address and port last learned from STUN for the UDP socket. They are empty and 0
     * until refreshStun gets a reply, and the previous values are kept when a refresh fails.
     */
    @Volatile var stunIp = ""
    @Volatile var stunUdpPort = 0
    /**
     * Label from the last successful STUN round; it is sent in answers and used in dial's final
     * error text.
     */
    @Volatile var natType = "Bilinmiyor"
    /**
     * True while at least one MQTT client is connected; the status thread recomputes it on each
     * tick.
     */
    @Volatile var signalingReady = false
    @Volatile var displayName = displayName
    /**
     * When false, offers and TCP hellos are refused and LAN discovery queries go unanswered;
     * conference invites are still delivered.
     */
    @Volatile var listenEnabled = true

    private val rng = SecureRandom()
    /**
     * Unbounded pool for handshakes, punch loops and broker fan-out. Several tasks block for
     * seconds, and a cached pool keeps them from queueing behind each other.
     */
    private val exec = Executors.newCachedThreadPool()
    private var tcpSrv: ServerSocket? = null
    private var udpSock: DatagramSocket? = null
    private var mcastLock: WifiManager.MulticastLock? = null
    private var mcastSock: MulticastSocket? = null
    /**
     * One client per broker, appended only during start() and then iterated from many threads.
     */
    internal val mqtts = ArrayList<MqttTlsClient>()
    /**
     * Maps a STUN transaction id (Base64) to the future its caller blocks on. The UDP mux thread
     * completes and removes the entry when a matching response arrives.
     */
    private val stunWaiters = ConcurrentHashMap<String, CompletableFuture<Pair<String, Int>?>>()
    /**
     * Maps a call id to the future that receives the host's decrypted answer while dial waits. The
     * MQTT callback matches incoming topics by computing replyTopic for each key.
     */
    internal val pendingAnswers = ConcurrentHashMap<String, CompletableFuture<JSONObject>>()
    /**
     * Maps a call id to its claim time; putIfAbsent in claimCallId lets only the first transport
     * for a call win.
     */
    internal val acceptedCalls = ConcurrentHashMap<String, Long>()
    /**
     * Offer call ids and invite ids mapped to first-seen time, used to drop repeats that arrive
     * through several brokers and through repeated ntfy polls.
     */
    private val seenOffers = ConcurrentHashMap<String, Long>()
    private val seenConfInvites = ConcurrentHashMap<String, Long>()
    /**
     * Topics registered through subscribeTopic; in the MQTT callback these take precedence over
     * any relay handling.
     */
    internal val customTopics = ConcurrentHashMap<String, (ByteArray) -> Unit>()
    /**
     * Host side: maps the viewer-to-host relay topic to what is needed to build the relay
     * transport once the viewer's first relay message appears.
     */
    internal val pendingRelays = ConcurrentHashMap<String, PendingRelay>()
    /**
     * Relay transports keyed by the topic they are registered under; each transport's close
     * callback removes its own entry.
     */
    internal val activeRelays = ConcurrentHashMap<String, MqttRelayTransport>()
    /**
     * Maps a session tag key to punch state while hole punching for a call is in progress, on
     * either side.
     */
    private val pendingPunches = ConcurrentHashMap<String, PendingPunch>()
    /**
     * Maps a session tag key to an established UDP transport; the drop callback removes entries by
     * tag.
     */
    private val udpSessions = ConcurrentHashMap<String, UdpP2PTransport>()

    /**
     * ByteArray uses identity equals and hashCode, so tags are turned into Base64 strings to make
     * them usable as map keys.
     */
    private fun tagKey(b: ByteArray) = Base64.encodeToString(b, Base64.NO_WRAP)

    /**
     * Does nothing if already running. Starts daemon threads for the TCP listener, the UDP mux,
     * the LAN multicast responder, STUN refresh and status, then creates one MQTT client per
     * broker. All of them share the engine's maps.
     */
    fun start() {
        if (running) return
        running = true

        try {
            // Android on Wi-Fi drops incoming multicast unless a MulticastLock is held. The lock
            // is not reference-counted, so the single release in stop() frees it.
            val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            mcastLock = wm?.createMulticastLock("zf_mcast")?.apply { setReferenceCounted(false); acquire() }
        } catch (_: Exception) {}

        // Binds the first free port in 49500–49514, or any ephemeral port (0) if all are taken.
        // The accept loop ends when the socket closes or errors. Each connection is handled on the
        // pool so that a slow hello does not block accepting.
        thread(isDaemon = true, name = "ZF-TCP-Srv") {
            for (p in (49500..49514) + listOf(0)) {
                try { tcpSrv = ServerSocket(p); tcpPort = tcpSrv!!.localPort; break } catch (_: Exception) {}
            }
            while (running && tcpSrv != null) {
                try {
                    val s = tcpSrv!!.accept()
                    exec.submit { handleIncomingTcp(s) }
                } catch (_: Exception) { break }
            }
        }

        // Binds the first free port in 49510–49524, or an ephemeral one, and asks for 2 MiB
        // buffers (1 shl 21 = 2,097,152 bytes). The OS may cap these sizes, and failure to set
        // them is ignored.
        thread(isDaemon = true, name = "ZF-UDP-Mux") {
            for (p in (49510..49524) + listOf(0)) {
                try {
                    udpSock = DatagramSocket(p)
                    try {
                        udpSock!!.receiveBufferSize = 1 shl 21
                        udpSock!!.sendBufferSize = 1 shl 21
                    } catch (_: Exception) {}
                    udpPort = udpSock!!.localPort
                    break
                } catch (_: Exception) {}
            }
            // One 4096-byte buffer is reused for every receive, and each datagram is copied out at
            // its exact length before dispatch. Longer datagrams are truncated by receive.
            val buf = ByteArray(4096)
            while (running && udpSock != null) {
                try {
                    val dp = DatagramPacket(buf, buf.size)
                    udpSock!!.receive(dp)
                    val data = dp.data.copyOf(dp.length)
                    val addr = InetSocketAddress(dp.address, dp.port)
                    // All UDP handling, STUN replies included, runs on this one thread, so
                    // handleUdpDatagram never runs concurrently with itself.
                    handleUdpDatagram(data, addr)
                } catch (_: Exception) { break }
            }
        }

        // LAN discovery responder: it listens on the fixed group and port that probeLan sends to,
        // and replies only to queries that name this device's id.
        thread(isDaemon = true, name = "ZF-LAN-Mcast") {
            try {
                val ms = MulticastSocket(49501)
                ms.joinGroup(InetAddress.getByName("239.255.77.88"))
                mcastSock = ms
                val buf = ByteArray(2048)
                while (running) {
                    val dp = DatagramPacket(buf, buf.size)
                    ms.receive(dp)
                    val txt = String(dp.data, 0, dp.length, Charsets.UTF_8)
                    if (listenEnabled && txt.startsWith("ZFRWHO:")) {
                        // A query looks like ZFRWHO:<id>:<nonce>; limit = 3 keeps any colons
                        // inside the nonce in the third part.
                        val parts = txt.split(":", limit = 3)
                        if (parts.size == 3 && ZFCrypto.normalizeId(parts[1]) == peerId) {
                            val resp = JSONObject().apply {
                                put("peer_id", peerId)
                                put("nonce", parts[2])
                                put("name", displayName)
                                put("local_ips", JSONArray(localIps))
                                put("tcp_port", tcpPort)
                                put("udp_port", udpPort)
                            }
                            // The reply is sealed under this device's own id, so probeLan can open
                            // it with the id it asked for. The nonce is echoed so the asker can
                            // match the reply to its query, and the reply goes back to the query's
                            // source address and port.
                            val packet = "ZFRHIT:".toByteArray(Charsets.UTF_8) + ZFCrypto.sealSignal(peerId, resp)
                            ms.send(DatagramPacket(packet, packet.size, dp.address, dp.port))
                        }
                    }
                }
            } catch (_: Exception) {}
        }

        // Refreshes STUN every 18 s plus the time the queries take (up to three 2.2 s waits),
        // keeping stunIp and the NAT label current.
        thread(isDaemon = true, name = "ZF-STUN") {
            while (running) {
                refreshStun()
                try { Thread.sleep(18000) } catch (_: InterruptedException) { break }
            }
        }

        // Every broker subscribes to this device's signaling topic, where offers and conference
        // invites arrive.
        val myTopic = ZFCrypto.signalingTopic(peerId)
        for (h in listOf("broker.hivemq.com", "broker.emqx.io", "test.mosquitto.org")) {
            // The callback needs its own client to subscribe relay topics but is passed to that
            // client's constructor, so the router's client is set right after construction and
            // before start().
            val router = MqttMessageRouter(myTopic, this)
            val cli = MqttTlsClient(h, 8883, router)
            router.client = cli
            mqtts.add(cli)
            cli.subscribe(myTopic)
            cli.start()
        }

        // Every 1.4 s this publishes a status line and, on a slower timer, polls ntfy for offers.
        // The gap is 5000 ms when MQTT is up and 2800 ms otherwise, checked only on each tick, so
        // polls come about every 5.6 s (4 ticks) or 2.8 s (2 ticks), plus the poll's own time.
        thread(isDaemon = true, name = "ZF-Status") {
            var ntfyCheck = 0L
            while (running) {
                val up = mqtts.filter { it.connected }.map { it.host }
                signalingReady = up.isNotEmpty()
                // Three levels: signaling and STUN both ready, signaling only, or neither (LAN
                // only).
                val st = if (signalingReady && stunIp.isNotEmpty()) "🟢 P2P Hazır (LAN + İnternet)" else if (signalingReady) "🟢 P2P Sinyalleşme Aktif" else "🟡 Yerel Ağ P2P Hazır"
                onStatus(st)

                val now = System.currentTimeMillis()
                val gap = if (signalingReady) 5000L else 2800L
                if (now - ntfyCheck >= gap) {
                    ntfyCheck = now
                    // Each ntfy poll returns everything from the last 25 s, so the same blob is
                    // seen repeatedly; handleHostOffer's seen maps drop the repeats.
                    for (blob in ntfyPoll(myTopic)) {
                        handleHostOffer(blob)
                    }
                }
                try { Thread.sleep(1400) } catch (_: InterruptedException) { break }
            }
        }
    }

    /**
     * Host of the first connected broker in start order, or empty when none is connected.
     */
    val primaryBroker: String
        get() = mqtts.firstOrNull { it.connected }?.host ?: ""

    /**
     * Registers the callback first, then subscribes on every client asynchronously.
     * preferredBroker is not consulted, so a message may arrive once for each broker that delivers
     * it.
     */
    fun subscribeTopic(topic: String, preferredBroker: String = "", cb: (ByteArray) -> Unit) {
        customTopics[topic] = cb
        exec.submit { for (c in mqtts) c.subscribe(topic) }
    }

    /**
     * The callback is removed before the asynchronous unsubscribes run, so from then on deliveries
     * on this topic are no longer routed to it.
     */
    fun unsubscribeTopic(topic: String) {
        customTopics.remove(topic)
        exec.submit { for (c in mqtts) c.unsubscribe(topic) }
    }

    /**
     * Runs fire-and-forget on the pool, and the payload is dropped when no broker is connected.
     * broadcast sends to every connected broker. Otherwise it goes to the connected client whose
     * host equals preferredBroker, or to the first connected one.
     */
    fun publishTopic(topic: String, payload: ByteArray, preferredBroker: String = "", broadcast: Boolean = false) {
        exec.submit {
            val up = mqtts.filter { it.connected }
            if (up.isEmpty()) return@submit
            if (broadcast) {
                for (c in up) c.publish(topic, payload)
                return@submit
            }
            val pref = up.firstOrNull { preferredBroker.isNotEmpty() && it.host == preferredBroker }
            (pref ?: up.first()).publish(topic, payload)
        }
    }

    /**
     * Returns false only for an invalid id or this device's own id; true means the invite was
     * queued, not that it was delivered. The invite is sealed for the target and sent to its
     * signaling topic over every connected broker and over ntfy, so duplicates are expected and
     * are filtered by inv_id on receipt.
     */
    fun sendConferenceInvite(targetId: String, roomId: String, roomKeyB64: String, mode: String, brokerHost: String = ""): Boolean {
        val tid = ZFCrypto.normalizeId(targetId)
        if (!ZFCrypto.isValidId(tid) || tid == peerId) return false
        // 8 random bytes give 16 hex characters; the receiver uses this id to suppress duplicates
        // for six hours.
        val invId = ByteArray(8).also { rng.nextBytes(it) }.joinToString("", transform = HexByteFormatter)
        val inv = JSONObject().apply {
            put("kind", "conf_invite")
            put("inv_id", invId)
            put("room_id", roomId)
            put("room_key", roomKeyB64)
            put("mode", mode)
            put("host_id", peerId)
            put("host_name", displayName)
            // An empty brokerHost means the first connected broker here, which is itself empty
            // when none is up.
            put("broker", if (brokerHost.isEmpty()) primaryBroker else brokerHost)
        }
        val sealed = ZFCrypto.sealSignal(tid, inv)
        val htopic = ZFCrypto.signalingTopic(tid)
        exec.submit {
            for (c in mqtts) if (c.connected) c.publish(htopic, sealed)
            ntfyPublish(htopic, sealed)
        }
        return true
    }

    /**
     * running is cleared first so that loops which wake up see it false. Closing the sockets is
     * what unblocks the accept and receive loops, which then exit through their catch blocks.
     */
    fun stop() {
        running = false
        for (c in mqtts) c.stopClient()
        try { tcpSrv?.close() } catch (_: Exception) {}
        try { udpSock?.close() } catch (_: Exception) {}
        try { mcastSock?.close() } catch (_: Exception) {}
        try { mcastLock?.release() } catch (_: Exception) {}
    }

    /**
     * Recomputed on each read: the IPv4 addresses of every up, non-loopback interface, in
     * enumeration order. An error yields whatever was collected before it.
     */
    val localIps: List<String>
        get() {
            val out = mutableListOf<String>()
            try {
                val ifaces = NetworkInterface.getNetworkInterfaces()
                for (ni in ifaces) {
                    if (!ni.isUp || ni.isLoopback) continue
                    for (a in ni.inetAddresses) {
                        if (a is Inet4Address && !a.isLoopbackAddress) a.hostAddress?.let { out.add(it) }
                    }
                }
            } catch (_: Exception) {}
            return out
        }

    /**
     * Does nothing before the UDP socket exists and swallows send failures; callers rely on
     * repeated sends rather than on errors.
     */
    internal fun sendUdpRaw(data: ByteArray, addr: InetSocketAddress) {
        try { udpSock?.send(DatagramPacket(data, data.size, addr)) } catch (_: Exception) {}
    }

    /**
     * Dispatches one datagram from the mux thread. STUN replies complete their waiters. Any other
     * packet must carry a known session tag, belonging either to an established session or to a
     * punch in progress, or it is ignored.
     */
    private fun handleUdpDatagram(data: ByteArray, addr: InetSocketAddress) {
        // STUN responses carry the magic cookie 0x2112A442 at offset 4
        if (data.size >= 20 && data[4] == 0x21.toByte() && data[5] == 0x12.toByte() && data[6] == 0xA4.toByte() && data[7] == 0x42.toByte()) {
            val r = parseStun(data)
            // remove makes each waiter complete once; replies with unknown transaction ids are
            // dropped.
            if (r != null) stunWaiters.remove(r.first)?.complete(Pair(r.second, r.third))
            return
        }
        // 17 bytes is the smallest header: 8 tag + 1 kind + 8 nonce or sequence.
        if (data.size < 17) return
        // Layout: 8-byte session tag, 1-byte kind, 8-byte sequence/nonce, payload
        val tag = data.copyOfRange(0, 8)
        val tk = tagKey(tag)
        val kind = data[8]
        val sess = udpSessions[tk]
        if (sess != null) {
            // Kinds 1 and 2 are punch ping and pong. A valid one is exactly 33 bytes (8 tag + 1
            // kind + 8 nonce + 16 MAC); other sizes are ignored.
            if (kind == 1.toByte() || kind == 2.toByte()) {
                if (data.size == 33) {
                    val n8 = data.copyOfRange(9, 17)
                    val a = data.copyOfRange(17, 33)
                    if (!sess.crypto.verifyPunchMac(kind.toInt(), n8, a)) return
                    // The peer address follows valid punches only until data has been received;
                    // after that it stays fixed.
                    if (!sess.gotData) sess.peer = addr
                    if (kind == 1.toByte()) {
                        // A ping is answered with a pong that reuses its nonce, so the MAC ties
                        // the reply to that ping.
                        val pong = buildPunch(sess.crypto, 2.toByte(), n8)
                        udpSend(pong, addr)
                    }
                }
            } else {
                // Bytes 9–16 are read as a big-endian long. The whole 17-byte header is handed
                // over with the payload, the same way decrypt takes it below.
                val cseq = ByteBuffer.wrap(data, 9, 8).long
                sess.handleDatagram(kind, cseq, data.copyOfRange(0, 17), data.copyOfRange(17, data.size), addr)
            }
            return
        }
        // With neither a session nor a pending punch for this tag, the packet is dropped.
        val pend = pendingPunches[tk] ?: return
        if (kind == 1.toByte() || kind == 2.toByte()) {
            if (data.size != 33) return
            val n8 = data.copyOfRange(9, 17)
            val a = data.copyOfRange(17, 33)
            if (!pend.crypto.verifyPunchMac(kind.toInt(), n8, a)) return
            if (kind == 1.toByte()) {
                val pong = buildPunch(pend.crypto, 2.toByte(), n8)
                udpSend(pong, addr)
                // The pong is sent twice, giving it two chances to survive loss.
                udpSend(pong, addr)
            }
            // Only the first valid punch creates the transport. It is registered in udpSessions so
            // later packets take the established path, and onReady hands it to the waiting side.
            if (pend.transport == null) {
                val tr = UdpP2PTransport(udpSend, addr, pend.crypto, drop)
                pend.transport = tr
                udpSessions[tk] = tr
                pend.onReady(tr)
            }
        } else if (kind == 16.toByte() || kind == 48.toByte()) {
            val cseq = ByteBuffer.wrap(data, 9, 8).long
            val hdr = data.copyOfRange(0, 17)
            val ct = data.copyOfRange(17, data.size)
            if (pend.crypto.decrypt(cseq, ct, hdr, false) != null && pend.transport == null) {
                val tr = UdpP2PTransport(udpSend, addr, pend.crypto, drop)
                pend.transport = tr
                udpSessions[tk] = tr
                tr.handleDatagram(kind, cseq, hdr, ct, addr)
                pend.onReady(tr)
            }
        }
    }

    /**
     * Send and drop callbacks handed to each UdpP2PTransport, so it shares this socket and can
     * deregister itself by tag.
     */
    private val udpSend = EngineUdpSender(this)
    private val drop = { t: ByteArray -> udpSessions.remove(tagKey(t)); Unit }

    /**
     * Punch layout: session tag, kind byte, 8-byte nonce (fresh and random unless echoing a
     * ping's), then the MAC from makePunchMac over kind and nonce.
     */
    private fun buildPunch(crypto: ZFCrypto.SessionCrypto, kind: Byte, nonce8: ByteArray? = null): ByteArray {
        val n = nonce8 ?: ByteArray(8).also { rng.nextBytes(it) }
        val mac = crypto.makePunchMac(kind.toInt(), n)
        return crypto.sessionTag + byteArrayOf(kind) + n + mac
    }

    /**
     * Sends a Binding request from the shared UDP socket, so the reported mapping belongs to the
     * socket that peers punch toward. It then blocks up to 2.2 s for the mux thread to deliver the
     * answer. It returns null on timeout, lookup failure or send failure.
     */
    private fun queryStun(host: String, port: Int): Pair<String, Int>? {
        try {
            val tid = ByteArray(12).also { rng.nextBytes(it) }
            val tidKey = Base64.encodeToString(tid, Base64.NO_WRAP)
            val fut = CompletableFuture<Pair<String, Int>?>()
            stunWaiters[tidKey] = fut
            // 20-byte header: type 0x0001 (Binding request), length 0, magic cookie, 12-byte
            // random transaction id, and no attributes.
            val req = ByteBuffer.allocate(20).putShort(0x0001).putShort(0).putInt(0x2112A442).put(tid).array()
            sendUdpRaw(req, InetSocketAddress(InetAddress.getByName(host), port))
            return fut.get(2200L, TimeUnit.MILLISECONDS)
        } catch (_: Exception) { return null }
    }

    /**
     * Returns the transaction id key, IPv4 address and port from a Binding success response
     * (0x0101), or null. Attributes are walked within the declared length, and the walk stops if
     * one would run past the data.
     */
    private fun parseStun(data: ByteArray): Triple<String, String, Int>? {
        val bb = ByteBuffer.wrap(data)
        val msgType = bb.short.toInt() and 0xFFFF
        val msgLen = bb.short.toInt() and 0xFFFF
        if (bb.int != 0x2112A442) return null
        if (msgType != 0x0101) return null
        val tid = ByteArray(12).also { bb.get(it) }
        val tidKey = Base64.encodeToString(tid, Base64.NO_WRAP)
        var off = 20
        val end = minOf(data.size, 20 + msgLen)
        while (off + 4 <= end) {
            val atype = ByteBuffer.wrap(data, off, 2).short.toInt() and 0xFFFF
            val alen = ByteBuffer.wrap(data, off + 2, 2).short.toInt() and 0xFFFF
            off += 4
            if (off + alen > end) break
            // XOR-MAPPED-ADDRESS (0x0020) with family 1 (IPv4): the port is XORed with 0x2112 and
            // the address with the cookie. For example, wire port 0xB3C2 xor 0x2112 = 0x92D0 =
            // 37584. Whichever address attribute comes first is returned.
            if (atype == 0x0020 && alen >= 8 && data[off + 1] == 0x01.toByte()) {
                val xp = (ByteBuffer.wrap(data, off + 2, 2).short.toInt() and 0xFFFF) xor 0x2112
                val xi = ByteBuffer.wrap(data, off + 4, 4).int xor 0x2112A442
                val ip = InetAddress.getByAddress(ByteBuffer.allocate(4).putInt(xi).array()).hostAddress
                return Triple(tidKey, ip, xp)
            }
            // Plain MAPPED-ADDRESS (0x0001), IPv4 only; other families fall through to the next
            // attribute.
            if (atype == 0x0001 && alen >= 8 && data[off + 1] == 0x01.toByte()) {
                val p = ByteBuffer.wrap(data, off + 2, 2).short.toInt() and 0xFFFF
                val ip = InetAddress.getByAddress(data.copyOfRange(off + 4, off + 8)).hostAddress
                return Triple(tidKey, ip, p)
            }
            // Attribute values are padded to a multiple of 4: alen 5 advances 8 bytes, and alen 8
            // also advances 8.
            off += (alen + 3) and 3.inv()
        }
        return null
    }

    /**
     * Asks one server (with a backup host) and then a different provider. Identical mappings from
     * both give the cone label, differing ones the symmetric label, and a single answer leaves the
     * type undetermined. If the first query fails, nothing changes.
     */
    private fun refreshStun() {
        val r1 = queryStun("stun.l.google.com", 19302) ?: queryStun("stun1.l.google.com", 19302)
        val r2 = queryStun("stun.cloudflare.com", 3478)
        if (r1 != null) {
            stunIp = r1.first
            stunUdpPort = r1.second
            natType = if (r2 != null) (if (r1 == r2) "Cone NAT (P2P Uyumlu)" else "Simetrik NAT") else "NAT Algılandı"
        }
    }

    /**
     * Purges claims older than 120 s, then records this one. It returns true only for the first
     * caller per call id within that window, which is how duplicate paths (TCP, UDP, relay) for
     * one call get closed.
     */
    private fun claimCallId(callId: String): Boolean {
        val now = System.currentTimeMillis()
        acceptedCalls.entries.removeAll(EntryOlderThanTwoMinutes(now))
        return acceptedCalls.putIfAbsent(callId, now) == null
    }

    /**
     * Host side of the TCP handshake. Frames are a 4-byte big-endian length followed by UTF-8 JSON
     * of 1–65536 bytes. The 6 s timeout bounds how long a silent client can hold a pool thread.
     */
    private fun handleIncomingTcp(s: Socket) {
        try {
            s.soTimeout = 6000
            val dis = DataInputStream(BufferedInputStream(s.getInputStream()))
            val dos = DataOutputStream(s.getOutputStream())
            val len = dis.readInt()
            if (len <= 0 || len > 65536) { s.close(); return }
            val raw = ByteArray(len).also { dis.readFully(it) }
            val hello = JSONObject(String(raw, Charsets.UTF_8))
            if (hello.optString("proto") != "zfr-p2p-2") { s.close(); return }
            val tid = ZFCrypto.normalizeId(hello.optString("target_id", ""))
            // An empty target_id, as a direct IP dial sends, is accepted; a non-empty one must
            // match this device.
            if (tid.isNotEmpty() && tid != peerId) { s.close(); return }

            // The refusal is sent as a framed ack with ok false, which makes the dialer's
            // tryTcpConnect return null.
            if (!listenEnabled) {
                val rej = JSONObject().put("ok", false).put("reason", "Gelen bağlantılar kapalı.").toString().toByteArray(Charsets.UTF_8)
                dos.writeInt(rej.size); dos.write(rej); dos.flush(); s.close(); return
            }
            // Dialers normally send their call id; otherwise 9 random bytes (12 Base64 characters)
            // are used, which will not match a claim from another path.
            val callId = hello.optString("call_id").ifEmpty { Base64.encodeToString(ByteArray(9).also { rng.nextBytes(it) }, Base64.NO_WRAP) }
            // getString throws when viewer_pub is missing, which ends the handshake through the
            // catch and closes the socket.
            val vpub = hello.getString("viewer_pub")
            val vname = hello.optString("viewer_name", "Ziyaretçi").take(40)
            val via = hello.optString("via", "Doğrudan TCP P2P")
            val ekp = ZFCrypto.EphemeralKeyPair()
            // true marks the host role in the derivation; the dialer derives with false from the
            // same call id.
            val crypto = ekp.deriveSession(vpub, callId, true)
            val ack = JSONObject().put("ok", true).put("host_pub", ekp.pubB64).put("host_name", displayName).toString().toByteArray(Charsets.UTF_8)
            dos.writeInt(ack.size); dos.write(ack); dos.flush()
            val tr = TcpP2PTransport(s, dis, dos, crypto, via)
            awaitOpenAndAccept(tr, vname, callId)
        } catch (_: Exception) { try { s.close() } catch (_: Exception) {} }
    }

    /**
     * Runs on the pool. The first packet must be kind 2 carrying JSON of type ctrl_open_session,
     * and the call id must be unclaimed; otherwise the transport is closed. A viewer_name in that
     * message overrides the one from the handshake.
     */
    internal fun awaitOpenAndAccept(tr: P2PTransport, vname: String, callId: String) {
        exec.submit {
            val pkt = tr.recvPacket()
            if (pkt == null || pkt.first != 2.toByte()) { tr.close(); return@submit }
            val msg = try { JSONObject(String(pkt.second, Charsets.UTF_8)) } catch (_: Exception) { null }
            if (msg == null || msg.optString("type") != "ctrl_open_session") { tr.close(); return@submit }
            if (!claimCallId(callId)) { tr.close(); return@submit }
            onIncoming(tr, msg.optString("viewer_name", vname), callId)
        }
    }

    /**
     * Handles sealed blobs from the signaling topic, whether they come from MQTT or ntfy.
     * Conference invites are deduplicated by inv_id and forwarded even when listening is off.
     * Offers need listening on, a call_id of at least 8 characters, and no sighting in the last 90
     * s.
     */
    internal fun handleHostOffer(blob: ByteArray) {
        val offer = ZFCrypto.openSignal(peerId, blob, 0.0) ?: return
        val kind = offer.optString("kind")
        val now = System.currentTimeMillis()
        if (kind == "conf_invite") {
            val invId = offer.optString("inv_id", "")
            if (invId.isEmpty()) return
            seenConfInvites.entries.removeAll { it.value < confInviteExpiry(now) }
            if (seenConfInvites.putIfAbsent(invId, now) != null) return
            onConferenceInvite?.invoke(offer)
            return
        }
        if (!listenEnabled || kind != "offer") return
        val callId = offer.optString("call_id", "")
        if (callId.length < 8) return
        seenOffers.entries.removeAll { it.value < offerExpiry(now) }
        if (seenOffers.putIfAbsent(callId, now) != null) return

        // The rest runs on the pool, so the MQTT callback or status thread is not held up by STUN
        // queries and punching.
        exec.submit {
            // Refreshing first puts the current public mapping into the answer.
            refreshStun()
            val vpub = offer.getString("viewer_pub")
            val vname = offer.optString("viewer_name", "Ziyaretçi").take(40)
            val ekp = ZFCrypto.EphemeralKeyPair()
            val crypto = ekp.deriveSession(vpub, callId, true)
            val (h2vTopic, v2hTopic) = ZFCrypto.relayTopics(callId)
            // Registered before the answer is published, so the viewer's first relay message finds
            // it.
            pendingRelays[v2hTopic] = PendingRelay(callId, crypto, vname, h2vTopic)
            for (c in mqtts) if (c.connected) c.subscribe(v2hTopic)

            val activeBrokers = JSONArray(mqtts.filter { it.connected }.map { it.host })
            val ans = JSONObject().apply {
                put("kind", "answer")
                put("call_id", callId)
                put("host_pub", ekp.pubB64)
                put("host_name", displayName)
                put("nat_type", natType)
                put("local_ips", JSONArray(localIps))
                put("tcp_port", tcpPort)
                put("udp_port", udpPort)
                put("ipv6_addrs", JSONArray())
                put("tcp6_port", 0)
                put("upnp_ip", "")
                put("stun_ip", stunIp)
                put("stun_udp_port", stunUdpPort)
                put("brokers", activeBrokers)
            }
            val sealed = ZFCrypto.sealSignal(callId, ans)
            val rt = ZFCrypto.replyTopic(callId)
            var sent = false
            for (c in mqtts) if (c.connected && c.publish(rt, sealed)) sent = true
            // ntfy is used when no broker accepted the publish, or when the viewer marked that its
            // offer went via ntfy.
            if (!sent || offer.optBoolean("via_ntfy", false)) ntfyPublish(rt, sealed)

            val cands = mutableListOf<InetSocketAddress>()
            val vsip = offer.optString("stun_ip", "")
            val vsport = offer.optInt("stun_udp_port", 0)
            if (vsip.isNotEmpty() && vsport > 0) {
                cands.add(InetSocketAddress(vsip, vsport))
                // Neighbouring ports are added as extra candidates: STUN port 40000 gives 40000,
                // 40001, 39999 and 40002, each kept only within 1–65535.
                for (d in listOf(1, -1, 2)) if (vsport + d in 1..65535) cands.add(InetSocketAddress(vsip, vsport + d))
            }
            val vuport = offer.optInt("udp_port", 0)
            val lips = offer.optJSONArray("local_ips")
            if (lips != null && vuport > 0) for (i in 0 until lips.length()) {
                val ip = lips.getString(i)
                if (!ip.startsWith("127.")) cands.add(InetSocketAddress(ip, vuport))
            }
            // With no candidates there is no punching; the TCP listener and the registered relay
            // remain.
            if (cands.isEmpty()) return@submit

            val tk = tagKey(crypto.sessionTag)
            // On the host, a ready UDP transport still has to pass awaitOpenAndAccept like every
            // other path.
            val pend = PendingPunch(callId, crypto, true, UdpTransportAcceptor(this, vname, callId))
            pendingPunches[tk] = pend

            // Punches every 140 ms for up to 12 s (about 85 rounds). It stops early once any path
            // has claimed the call or this punch has produced a transport.
            val end = System.currentTimeMillis() + 12000
            while (running && System.currentTimeMillis() < end && !acceptedCalls.containsKey(callId) && pend.transport == null) {
                val ping = buildPunch(crypto, 1.toByte())
                for (c in cands) sendUdpRaw(ping, c)
                try { Thread.sleep(140) } catch (_: InterruptedException) { break }
            }
            // The entry is kept a little longer so that punch replies already in flight still find
            // it.
            try { Thread.sleep(400) } catch (_: InterruptedException) {}
            pendingPunches.remove(tk)
        }
    }

    /**
     * Viewer side. Returns a transport with an empty message, or null with a user-facing error.
     * Text without dots or colons is taken as a peer id; anything else is host[:port]. It blocks
     * for many seconds of network I/O, so it must not run on Android's main thread.
     */
    fun dial(targetText: String, viewerName: String, onProgress: (String) -> Unit): Pair<P2PTransport?, String> {
        // 12 random bytes as 24 hex characters, above the host's 8-character minimum.
        val callId = ByteArray(12).also { rng.nextBytes(it) }.joinToString("", transform = HexByteFormatter)
        val t = targetText.trim()

        if (!t.contains(".") && !t.contains(":")) {
            val tid = ZFCrypto.normalizeId(t)
            if (!ZFCrypto.isValidId(tid)) return null to "Geçerli 9 haneli ID veya IP adresi girin."
            if (tid == peerId) return null to "Kendi cihazınızın ID'sine bağlanamazsınız."

            onProgress("1/3 · Yerel ağ (Wi-Fi/LAN) taranıyor…")
            // LAN discovery comes first: if the target answers, the addresses it reports are tried
            // over TCP before any internet signaling.
            val lanHit = probeLan(tid)
            if (lanHit != null) {
                onProgress("Yerel ağda bulundu — doğrudan P2P tünel açılıyor…")
                val arr = lanHit.optJSONArray("local_ips")
                // Defaults to 49500, the first port the host tries to bind.
                val port = lanHit.optInt("tcp_port", 49500)
                val candidates = mutableListOf<String>()
                val fromIp = lanHit.optString("_from_ip", "")
                // The reply's source address is tried first; distinct() drops it if it repeats a
                // listed address.
                if (fromIp.isNotEmpty()) candidates.add(fromIp)
                if (arr != null) for (i in 0 until arr.length()) candidates.add(arr.getString(i))
                for (ip in candidates.distinct()) {
                    tryTcpConnect(ip, port, tid, callId, viewerName, "Yerel Ağ TCP P2P", 1500)?.let { tr ->
                        tr.sendCtrl(JSONObject().put("type", "ctrl_open_session").put("viewer_name", viewerName))
                        return tr to ""
                    }
                }
            }

            onProgress("2/3 · İnternet P2P sinyalleşmesi (STUN + şifreli kanal)…")
            refreshStun()

            val ekp = ZFCrypto.EphemeralKeyPair()
            val rtopic = ZFCrypto.replyTopic(callId)
            val ansFut = CompletableFuture<JSONObject>()
            // The waiter is registered and the reply topic subscribed before the offer goes out,
            // so an early answer is not missed.
            pendingAnswers[callId] = ansFut

            for (c in mqtts) c.subscribe(rtopic)
            val offer = JSONObject().apply {
                put("kind", "offer")
                put("call_id", callId)
                put("viewer_pub", ekp.pubB64)
                put("viewer_name", viewerName)
                put("local_ips", JSONArray(localIps))
                put("udp_port", udpPort)
                put("upnp_ip", "")
                put("stun_ip", stunIp)
                put("stun_udp_port", stunUdpPort)
            }

            val htopic = ZFCrypto.signalingTopic(tid)
            var mqttSent = false
            val offerSealed = ZFCrypto.sealSignal(tid, offer)
            for (c in mqtts) {
                if (c.connected && c.publish(htopic, offerSealed)) mqttSent = true
            }
            // If no broker took the offer, it is re-sealed with via_ntfy set and posted to ntfy,
            // which also tells the host to answer over ntfy.
            if (!mqttSent) {
                offer.put("via_ntfy", true)
                ntfyPublish(htopic, ZFCrypto.sealSignal(tid, offer))
            }

            var answer: JSONObject? = null
            try {
                // Waits 3.2 s for an MQTT answer. After that, up to 5.5 s more alternate ntfy
                // polls with 800 ms waits on the same future, so an answer on either channel ends
                // the wait.
                answer = ansFut.get(3200L, TimeUnit.MILLISECONDS)
            } catch (_: Exception) {
                // No answer over MQTT yet: fall back to polling ntfy for it
                if (!offer.optBoolean("via_ntfy", false)) {
                    offer.put("via_ntfy", true)
                    ntfyPublish(htopic, ZFCrypto.sealSignal(tid, offer))
                }
                val end = System.currentTimeMillis() + 5500
                while (System.currentTimeMillis() < end && !ansFut.isDone) {
                    for (b in ntfyPoll(rtopic)) {
                        val o = ZFCrypto.openSignal(callId, b)
                        if (o?.optString("kind") == "answer") { answer = o; break }
                    }
                    if (answer != null) break
                    try { answer = ansFut.get(800L, TimeUnit.MILLISECONDS); break } catch (_: Exception) {}
                }
                // Picks up an MQTT answer that completed the future between checks.
                if (answer == null && ansFut.isDone) answer = ansFut.get()
            } finally {
                pendingAnswers.remove(callId)
                for (c in mqtts) c.unsubscribe(rtopic)
            }

            if (answer == null) return null to "Karşı bilgisayara/cihaza ulaşılamadı. Uygulamanın açık olduğundan emin olun."

            onProgress("3/3 · Doğrudan P2P tünel kuruluyor (TCP / UDP hole-punching)…")
            // false marks the viewer role, pairing with the host's derivation.
            val crypto = ekp.deriveSession(answer.getString("host_pub"), callId, false)
            // The first transport to complete this future wins. Every other path that finishes
            // closes its transport because complete returns false.
            val winner = CompletableFuture<P2PTransport>()

            val lips2 = answer.optJSONArray("local_ips")
            val hTcpPort = answer.optInt("tcp_port", 0)
            if (lips2 != null && hTcpPort > 0) for (i in 0 until lips2.length()) {
                val ip = lips2.getString(i)
                if (ip.startsWith("127.")) continue
                exec.submit {
                    // One TCP attempt per host address, all in parallel, each with a 2.8 s
                    // timeout.
                    tryTcpConnect(ip, hTcpPort, tid, callId, viewerName, "LAN/VPN TCP P2P", 2800).let {
                        if (it != null && !winner.complete(it)) it.close()
                    }
                }
            }
            val uip = answer.optString("upnp_ip", "")
            if (uip.isNotEmpty() && hTcpPort > 0) {
                exec.submit {
                    tryTcpConnect(uip, hTcpPort, tid, callId, viewerName, "UPnP TCP P2P", 3000)?.let {
                        if (!winner.complete(it)) it.close()
                    }
                }
            }

            val udpCands = mutableListOf<InetSocketAddress>()
            val hStunIp = answer.optString("stun_ip", "")
            val hStunPort = answer.optInt("stun_udp_port", 0)
            if (hStunIp.isNotEmpty() && hStunPort > 0) {
                udpCands.add(InetSocketAddress(hStunIp, hStunPort))
                for (d in listOf(1, -1, 2)) if (hStunPort + d in 1..65535) udpCands.add(InetSocketAddress(hStunIp, hStunPort + d))
            }
            val hUdpPort = answer.optInt("udp_port", 0)
            if (uip.isNotEmpty() && hUdpPort > 0) udpCands.add(InetSocketAddress(uip, hUdpPort))
            if (lips2 != null && hUdpPort > 0) for (i in 0 until lips2.length()) {
                val ip = lips2.getString(i)
                if (!ip.startsWith("127.")) udpCands.add(InetSocketAddress(ip, hUdpPort))
            }

            val tk = tagKey(crypto.sessionTag)
            if (udpCands.isNotEmpty()) {
                // UDP punching: registers the pending punch so handleUdpDatagram can report the
                // transport. It then pings every 110 ms for up to 8.5 s, until a transport appears
                // or another path wins.
                exec.submit {
                    val udpReady = CompletableFuture<UdpP2PTransport>()
                    pendingPunches[tk] = PendingPunch(callId, crypto, false, UdpReadyCompleter(udpReady))
                    try {
                        val end = System.currentTimeMillis() + 8500
                        while (System.currentTimeMillis() < end && !winner.isDone && !udpReady.isDone) {
                            val ping = buildPunch(crypto, 1.toByte())
                            for (c in udpCands) sendUdpRaw(ping, c)
                            Thread.sleep(110)
                        }
                        if (udpReady.isDone) {
                            val t = udpReady.get()
                            if (!winner.complete(t)) t.close()
                        }
                    } catch (_: Exception) {}
                    finally { pendingPunches.remove(tk) }
                }
            }

            var winTr: P2PTransport? = null
            // The overall wait for any direct path is 6.2 s.
            try { winTr = winner.get(6200L, TimeUnit.MILLISECONDS) } catch (_: Exception) {}

            if (winTr == null) {
                // Prefers a broker the host reported as connected, so both sides share one;
                // otherwise any connected client is used.
                val hostBrokers = answer.optJSONArray("brokers")?.let { arr -> (0 until arr.length()).map { arr.getString(it) }.toSet() } ?: emptySet()
                val relayCli = mqtts.firstOrNull { it.connected && (hostBrokers.isEmpty() || hostBrokers.contains(it.host)) } ?: mqtts.firstOrNull { it.connected }

                if (relayCli != null) {
                    onProgress("4/4 · NAT/Güvenlik Duvarı engeli — Şifreli Yedek E2EE Tünel açılıyor…")
                    // The viewer sends on the viewer-to-host topic and listens on host-to-viewer,
                    // mirroring the host's PendingRelay.
                    val (h2vTopic, v2hTopic) = ZFCrypto.relayTopics(callId)
                    val rtr = MqttRelayTransport(relayCli, v2hTopic, h2vTopic, crypto, ActiveRelayRemover(this))
                    activeRelays[h2vTopic] = rtr
                    relayCli.subscribe(h2vTopic)
                    // A short pause after subscribing, before the open-session message is sent
                    // over the relay.
                    try { Thread.sleep(220) } catch (_: InterruptedException) {}
                    winTr = rtr
                }
            }

            if (winTr != null) {
                winTr.sendCtrl(JSONObject().put("type", "ctrl_open_session").put("viewer_name", viewerName))
                return winTr to ""
            }
            return null to "Doğrudan P2P ve şifreli yedek tünel kurulamadı (NAT: $natType)."

        } else {
            // Treated as ip or ip:port, and a missing or unparsable port becomes 49500. The empty
            // target id lets whatever host listens there accept.
            val parts = t.split(":")
            val ip = parts[0]
            val port = parts.getOrNull(1)?.toIntOrNull() ?: 49500
            onProgress("Doğrudan P2P deneniyor ($ip:$port)…")
            tryTcpConnect(ip, port, "", callId, viewerName, "Doğrudan TCP P2P", 4500)?.let { tr ->
                tr.sendCtrl(JSONObject().put("type", "ctrl_open_session").put("viewer_name", viewerName))
                return tr to ""
            }
            return null to "$ip:$port adresine doğrudan bağlanılamadı."
        }
    }

    private fun probeLan(targetId: String): JSONObject? {
        try {
            val nonce = Integer.toHexString(rng.nextInt())
            val req = "ZFRWHO:$targetId:$nonce".toByteArray(Charsets.UTF_8)
            val s = DatagramSocket().apply { broadcast = true; soTimeout = 400 }
            val targets = mutableListOf<InetAddress>()
            targets.add(InetAddress.getByName("239.255.77.88"))
            targets.add(InetAddress.getByName("255.255.255.255"))
            for (lip in localIps) {
                val p = lip.split(".")
                if (p.size == 4 && !lip.startsWith("127.")) {
                    try { targets.add(InetAddress.getByName("${p[0]}.${p[1]}.${p[2]}.255")) } catch (_: Exception) {}
                }
            }
            val buf = ByteArray(2048)
            for (attempt in 0..1) {
                for (addr in targets) {
                    try { s.send(DatagramPacket(req, req.size, addr, 49501)) } catch (_: Exception) {}
                }
                try {
                    val dp = DatagramPacket(buf, buf.size)
                    s.receive(dp)
                    val prefix = "ZFRHIT:".toByteArray(Charsets.UTF_8)
                    // The prefix is checked before opening; a different nonce means the reply
                    // belongs to some other query.
                    if (dp.length > prefix.size && dp.data.copyOf(prefix.size).contentEquals(prefix)) {
                        val obj = ZFCrypto.openSignal(targetId, dp.data.copyOfRange(prefix.size, dp.length), 0.0)
                        if (obj != null && obj.optString("nonce") == nonce) {
                            obj.put("_from_ip", dp.address.hostAddress)
                            s.close()
                            return obj
                        }
                    }
                } catch (_: Exception) {}
            }
            s.close()
        } catch (_: Exception) {}
        return null
    }

    /**
     * Viewer side of the TCP handshake. It connects with the given timeout and also uses it as the
     * read timeout. It sends the framed hello and expects a framed ack with ok true and a
     * host_pub. Any failure or refusal gives null.
     */
    private fun tryTcpConnect(ip: String, port: Int, targetId: String, callId: String, viewerName: String, label: String, timeoutMs: Int): TcpP2PTransport? {
        return try {
            val s = Socket()
            s.connect(InetSocketAddress(ip, port), timeoutMs)
            s.soTimeout = timeoutMs
            val dis = DataInputStream(BufferedInputStream(s.getInputStream()))
            val dos = DataOutputStream(s.getOutputStream())
            val ekp = ZFCrypto.EphemeralKeyPair()
            val hello = JSONObject().apply {
                put("proto", "zfr-p2p-2")
                put("target_id", targetId)
                put("call_id", callId)
                put("viewer_pub", ekp.pubB64)
                put("viewer_name", viewerName)
                put("via", label)
            }.toString().toByteArray(Charsets.UTF_8)
            dos.writeInt(hello.size); dos.write(hello); dos.flush()
            val len = dis.readInt()
            if (len <= 0 || len > 65536) { s.close(); return null }
            val raw = ByteArray(len).also { dis.readFully(it) }
            val ack = JSONObject(String(raw, Charsets.UTF_8))
            if (!ack.optBoolean("ok", false)) { s.close(); return null }
            val crypto = ekp.deriveSession(ack.getString("host_pub"), callId, false)
            TcpP2PTransport(s, dis, dos, crypto, label)
        } catch (_: Exception) { null }
    }

    /**
     * Posts the payload as Base64 text to a channel derived from the topic. Returns true only for
     * a 2xx response, and false on any error or timeout (4 s each for connect and read).
     */
    private fun ntfyPublish(topic: String, payload: ByteArray): Boolean {
        return try {
            val url = URL("https://ntfy.sh/${ZFCrypto.ntfyChannel(topic)}")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.connectTimeout = 4000
            conn.readTimeout = 4000
            conn.doOutput = true
            conn.setRequestProperty("Title", "zfr")
            conn.outputStream.use { it.write(Base64.encodeToString(payload, Base64.NO_WRAP).toByteArray(Charsets.UTF_8)) }
            conn.responseCode in 200..299
        } catch (_: Exception) { false }
    }

    /**
     * Fetches the channel's messages from the last 25 s without waiting for new ones, returning
     * decoded payloads in the order received. An error returns whatever was collected.
     */
    private fun ntfyPoll(topic: String): List<ByteArray> {
        val out = ArrayList<ByteArray>()
        try {
            val url = URL("https://ntfy.sh/${ZFCrypto.ntfyChannel(topic)}/json?poll=1&since=25s")
            (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 4500
                readTimeout = 4500
            }.inputStream.bufferedReader(Charsets.UTF_8).forEachLine(NtfyMessageCollector(out))
        } catch (_: Exception) {}
        return out
    }

    /**
     * Punch state shared between a punching loop and the UDP mux thread. transport is volatile
     * because the mux thread sets it while the host loop reads it to stop.
     */
    private data class PendingPunch(
        val callId: String,
        val crypto: ZFCrypto.SessionCrypto,
        val isHost: Boolean,
        val onReady: (UdpP2PTransport) -> Unit,
        @Volatile var transport: UdpP2PTransport? = null,
    )

    /**
     * What the host needs to build its relay when the viewer's first relay message arrives;
     * txTopic is the host-to-viewer topic it will send on.
     */
    internal data class PendingRelay(val callId: String, val crypto: ZFCrypto.SessionCrypto, val vname: String, val txTopic: String)
}
