/*
 * Carries encrypted datagrams to one peer over a shared UDP sender, using two channels: a
 * reliable, ordered channel for typed packets and an unreliable, chunked channel for image frames.
 * Every outgoing datagram is built by sendEncryptedDgram. Every incoming one goes through
 * handleDatagram, which decrypts it and dispatches it by kind. Reassembled packets and complete
 * frames go into one bounded queue that recvPacket drains. A daemon thread started at construction
 * sends keepalives, retransmits by RTO, sends frame NACKs and enforces timeouts, sharing unacked,
 * frameRx and the timestamps with the receive path.
 */
package com.lorrera.app

import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONObject

// ── İnternet üzerinden UDP P2P taşıma ────────────────────────────────────────
// - Güvenilirlik: rseq + 32-bit SACK bitmap'li ACK, RTT'ye göre RTO ile yeniden
//   gönderim, en fazla 120 onaysız paket (dolunca sendPacket bekler).
// - Kare: parçalı gönderim, tam-kare teslimi, eksik parçalar için en fazla 3 NACK,
//   kare atlanırsa keyframe isteği.
// - Canlılık: 3 sn gönderim yoksa keepalive, 20 sn sessizlikte bağlantı kapanır.
class UdpP2PTransport(
    private val sendRaw: (ByteArray, InetSocketAddress) -> Unit, // [tag8][kind1][seq8]+ct
    peer: InetSocketAddress,
    override val crypto: ZFCrypto.SessionCrypto,
    private val onClose: (sessionTag: ByteArray) -> Unit,
) : P2PTransport {
    /**
     * Replaced by the source address of every datagram that decrypts, so replies follow the peer's
     * current address.
     */
    @Volatile var peer: InetSocketAddress = peer
    @Volatile var gotData = false          // eşten çözülebilen veri geldi mi
    override val peerAddr get() = "${peer.address.hostAddress}:${peer.port}"
    override val transportKind = "İnternet UDP P2P"

    /**
     * Bounded at 256 items; offer drops a frame when the queue is full instead of blocking the
     * receive path, while a reliable packet, which the ACK reports as delivered, waits for room
     * until close.
     */
    private val rxQueue = LinkedBlockingQueue<Pair<Byte, ByteArray>>(256)
    @Volatile private var closed = false
    @Volatile private var lastRxNs = System.nanoTime()
    @Volatile private var lastTxNs = System.nanoTime()
    /**
     * Smoothed round-trip time in milliseconds, starting at 30; the maintenance loop derives the
     * retransmission timeout from it.
     */
    @Volatile private var rttMs = 30.0
    /**
     * Only read and incremented while txLock is held.
     */
    private var relTxSeq = 0
    private val txLock = Object()
    /**
     * Keyed by reliable sequence and holding the wire bytes for retransmission; a concurrent map
     * because the maintenance thread iterates it while sendPacket adds and handleAck removes
     * entries.
     */
    private val unacked = ConcurrentHashMap<Int, Unacked>()
    private data class Unacked(val firstNs: Long, var lastNs: Long, val wire: ByteArray, var retries: Int)

    /**
     * Next reliable sequence to deliver; relRxBuf holds out-of-order pieces at or above it, and
     * both are touched only inside synchronized handleReliable.
     */
    private var relRxExpected = 0
    private val relRxBuf = HashMap<Int, Triple<Byte, Boolean, ByteArray>>()
    /**
     * Collects the pieces of one packet until a piece flagged last arrives; fragType comes from
     * the first piece.
     */
    private val fragBuf = ByteArrayOutputStream()
    private var fragType: Byte? = null

    // ── Kareler (parçalı, tam-kare teslimi) ──────────────────────────────────
    private data class FrameRx(val total: Int, val codec: Int, val x: Int, val y: Int, val w: Int, val h: Int,
        val chunks: HashMap<Int, ByteArray> = HashMap(), val tsNs: Long = System.nanoTime(),
        var lastNackNs: Long = 0L, var nacks: Int = 0)
    private val frameRx = HashMap<Int, FrameRx>()
    /**
     * Insertion-ordered, so the first key is always the oldest cached frame.
     */
    private val frameTxCache = java.util.LinkedHashMap<Int, MutableList<ByteArray>>()
    /**
     * Chunks of this frame id or lower are ignored; -1 means nothing has been delivered yet.
     */
    private var lastDeliveredFid = -1
    private var lastKfReqNs = 0L

    /**
     * The 17-byte header is an 8-byte session tag, the kind byte and the crypto sequence; it is
     * sent in front of the ciphertext and also passed to encrypt.
     */
    private fun sendEncryptedDgram(kind: Byte, pt: ByteArray) {
        if (closed) return
        val cseq = crypto.nextSeq()
        val hdr = ByteBuffer.allocate(17).put(crypto.sessionTag).put(kind).putLong(cseq).array()
        val ct = crypto.encrypt(cseq, pt, hdr)
        lastTxNs = System.nanoTime()
        sendRaw(hdr + ct, peer)
    }

    /**
     * Splits the payload into parts of up to 1040 bytes, e.g. 2500 bytes gives nParts 3 (1040,
     * 1040, 420); an empty payload still sends one empty part flagged last.
     */
    override fun sendPacket(mtype: Byte, payload: ByteArray) {
        if (closed) return
        val maxPart = 1040
        val nParts = maxOf(1, (payload.size + maxPart - 1) / maxPart)
        // The receiver appends pieces in sequence order into a single fragBuf, so letting another
        // packet's parts interleave would mix their bytes.
        synchronized(txLock) {                 // bir paketin parçaları ardışık rseq alır
            for (i in 0 until nParts) {
                // gönderim penceresi (120) doluyken bekler
                while (unacked.size >= 120 && !closed) Thread.sleep(10)
                if (closed) return
                val part = if (payload.isEmpty()) ByteArray(0)
                else payload.copyOfRange(i * maxPart, minOf(payload.size, (i + 1) * maxPart))
                val rseq = relTxSeq++
                val wire = ByteBuffer.allocate(6 + part.size).putInt(rseq).put(mtype)
                    .put(if (i == nParts - 1) 1.toByte() else 0.toByte()).put(part).array()
                val now = System.nanoTime()
                // Recorded before sending, so an ACK that arrives at once finds the entry; firstNs
                // feeds the RTT sample and the 12 s limit, while lastNs drives the RTO.
                unacked[rseq] = Unacked(now, now, wire, 0)
                sendEncryptedDgram(16, wire)
            }
        }
    }

    // Kareyi parçalara bölüp gönderir; NACK'lere yanıt için son 5 kare saklanır.
    override fun sendFrame(fid: Int, codec: Int, x: Int, y: Int, w: Int, h: Int, jpeg: ByteArray) {
        if (closed) return
        val perChunk = 1100
        // 1100-byte chunks, e.g. a 5000-byte image gives total 5.
        val total = maxOf(1, (jpeg.size + perChunk - 1) / perChunk)
        val cache = ArrayList<ByteArray>(total)
        for (i in 0 until total) {
            val part = if (jpeg.isEmpty()) ByteArray(0)
            else jpeg.copyOfRange(i * perChunk, minOf(jpeg.size, (i + 1) * perChunk))
            // Chunk header is fid, index, total, codec, x, y, w, h (4+2+2+1+2×4 = 17 bytes); the
            // values are narrowed to 16 or 8 bits and read back unsigned by handleFrameChunk.
            val pt = ByteBuffer.allocate(17 + part.size)
                .putInt(fid).putShort(i.toShort()).putShort(total.toShort())
                .put(codec.toByte()).putShort(x.toShort()).putShort(y.toShort())
                .putShort(w.toShort()).putShort(h.toShort()).put(part).array()
            cache.add(pt)
            // Sent without an unacked entry, so a lost chunk is recovered only through a NACK
            // answered from the cache.
            sendEncryptedDgram(32, pt)
        }
        synchronized(frameTxCache) {
            frameTxCache[fid] = cache
            while (frameTxCache.size > 5) frameTxCache.remove(frameTxCache.keys.iterator().next())
        }
    }

    fun handleDatagram(kind: Byte, cseq: Long, hdr: ByteArray, ct: ByteArray, addr: InetSocketAddress) {
        if (closed) return
        // A datagram that fails decryption is dropped without refreshing lastRxNs or peer.
        val pt = crypto.decrypt(cseq, ct, hdr, true) ?: return
        lastRxNs = System.nanoTime(); gotData = true
        peer = addr                                 // nat/port değişirse takip et
        when (kind.toInt()) {
            48 -> Unit                              // keepalive
            16 -> handleReliable(pt)                // güvenilir parça
            32 -> handleFrameChunk(pt)              // kare parçası
            33 -> handleFrameNack(pt)               // kare NACK
            17 -> handleAck(pt)                     // ACK
        }
    }

    /**
     * Synchronized so relRxExpected, relRxBuf and fragBuf change under one lock.
     */
    @Synchronized private fun handleReliable(pt: ByteArray) {
        if (pt.size < 6) return
        val rb = ByteBuffer.wrap(pt)
        val rseq = rb.int
        val mtype = rb.get()
        val last = rb.get() != 0.toByte()
        val piece = pt.copyOfRange(6, pt.size)
        // Duplicates and already-delivered sequences are not stored, but still get the ACK below,
        // so a lost ACK is repeated.
        if (rseq >= relRxExpected && !relRxBuf.containsKey(rseq)) relRxBuf[rseq] = Triple(mtype, last, piece)
        // Delivers the consecutive run: with expected 5 and buffered 5, 6 and 8, it hands over 5
        // and 6, moves expected to 7 and leaves 8 waiting.
        while (relRxBuf.containsKey(relRxExpected)) {
            val (mt, isLast, p) = relRxBuf.remove(relRxExpected)!!
            relRxExpected++
            if (fragType == null) fragType = mt
            fragBuf.write(p)
            if (isLast) {
                val full = fragBuf.toByteArray()
                val ft = fragType!!
                fragBuf.reset(); fragType = null
                while (!closed && !rxQueue.offer(ft to full, 50, TimeUnit.MILLISECONDS)) {}
            }
        }
        // SACK bitmap'i: bit i-1 = (relRxExpected + i) alındı (1..32)
        var sack = 0
        // Continuing the example, with expected 7 and 8 buffered, bit 0 is set and sack is 1.
        for (i in 1..32) if (relRxBuf.containsKey(relRxExpected + i)) sack = sack or (1 shl (i - 1))
        // The ACK payload is the cumulative base followed by the bitmap, and one is sent for every
        // reliable datagram received.
        sendEncryptedDgram(17, ByteBuffer.allocate(8).putInt(relRxExpected).putInt(sack).array())
    }

    /**
     * Mirrors handleReliable: with base 7 and sack 1, every sequence below 7 and sequence 8 are
     * removed.
     */
    private fun handleAck(pt: ByteArray) {
        if (pt.size < 8) return
        val ab = ByteBuffer.wrap(pt)
        val ackBase = ab.int
        val sack = ab.int
        val now = System.nanoTime()
        val it = unacked.entries.iterator()
        while (it.hasNext()) {
            val e = it.next()
            val seq = e.key; val u = e.value
            when {
                seq < ackBase -> {           // kümülatif teslim
                    it.remove()
                    if (u.retries == 0) {    // Karn: RTT yalnız tekrarsız teslimden
                        val s = (now - u.firstNs) / 1e6
                        // Exponential average with weight 0.25, e.g. 30 ms and a 50 ms sample give
                        // 35 ms.
                        rttMs = rttMs * 0.75 + s * 0.25
                    }
                }
                seq - ackBase in 1..32 && (sack and (1 shl (seq - ackBase - 1))) != 0 -> it.remove()
            }
        }
    }

    private fun handleFrameChunk(pt: ByteArray) {
        if (pt.size < 17) return
        val fb = ByteBuffer.wrap(pt)
        val fid = fb.int; val idx = fb.short.toInt() and 0xFFFF; val total = fb.short.toInt() and 0xFFFF
        val codec = fb.get().toInt() and 0xFF
        val x = fb.short.toInt() and 0xFFFF; val y = fb.short.toInt() and 0xFFFF
        val w = fb.short.toInt() and 0xFFFF; val h = fb.short.toInt() and 0xFFFF
        // Drops chunks of frames that are already superseded and chunks whose index or total is
        // impossible.
        if (fid <= lastDeliveredFid || total == 0 || idx >= total) return
        val now = System.nanoTime()
        synchronized(frameRx) {
            var st = frameRx[fid]
            if (st == null) {
                st = FrameRx(total, codec, x, y, w, h)
                frameRx[fid] = st
                // yeni kare ilk görüldüğünde eski karelerin eksik parçaları için NACK
                for ((ofid, old) in frameRx) {
                    if (ofid >= fid) continue
                    // An older frame is NACKed here only if it has fewer than 3 NACKs, is younger
                    // than 450 ms and was last NACKed at least 60 ms ago.
                    if (old.nacks < 3 && now - old.tsNs < 450_000_000L
                        && now - old.lastNackNs >= 60_000_000L) {
                        // At most 200 indices, so a NACK payload is at most 4 + 400 bytes.
                        val miss = (0 until old.total).filter { !old.chunks.containsKey(it) }.take(200)
                        if (miss.isNotEmpty()) {
                            old.nacks++; old.lastNackNs = now
                            val nb = ByteBuffer.allocate(4 + miss.size * 2).putInt(ofid)
                            for (m in miss) nb.putShort(m.toShort())
                            sendEncryptedDgram(33, nb.array())
                        }
                    }
                }
            }
            st.chunks[idx] = pt.copyOfRange(17, pt.size)
            // Indices are below total and map keys are distinct, so size equal to total means
            // every index from 0 to total-1 is present for the loop below.
            if (st.chunks.size < st.total) return
            val out = ByteArrayOutputStream()
            for (i in 0 until st.total) out.write(st.chunks[i]!!)
            // ara kare atlandıysa ya da ilk gelen kare delta ise keyframe gerekir
            val gap = (lastDeliveredFid >= 0 && fid > lastDeliveredFid + 1)
                || (lastDeliveredFid < 0 && st.codec == 1 /* delta kare ilk görünmüş */)
            // Codec 0 frames are always delivered, but codec 1 frames are held back until some
            // frame has been delivered.
            if (st.codec == 0 || lastDeliveredFid >= 0) {   // delta, keyframe'siz teslim edilmez
                lastDeliveredFid = fid
                // Drops reassembly state for this frame and all earlier ones.
                frameRx.keys.removeAll { kf -> kf <= fid }
                // Delivered as packet type 1 with a 13-byte header (fid, codec, x, y, w, h) ahead
                // of the joined image data.
                rxQueue.offer(1.toByte() to ByteBuffer.allocate(13 + out.size())
                    .putInt(fid).put(st.codec.toByte()).putShort(st.x.toShort()).putShort(st.y.toShort())
                    .putShort(st.w.toShort()).putShort(st.h.toShort()).put(out.toByteArray()).array())
            }
            // Throttled to one request per 350 ms; sendCtrl runs on its own daemon thread rather
            // than under the frameRx lock.
            if (gap && st.codec == 1 && now - lastKfReqNs > 350_000_000L) {   // eksik referans → keyframe iste
                lastKfReqNs = now
                thread(isDaemon = true) { sendCtrl(JSONObject().put("type", "ctrl_keyframe")) }
            }
        }
    }

    /**
     * The payload is a frame id followed by 2-byte chunk indices; cached chunks are resent
     * unchanged, and frames no longer in the cache are ignored.
     */
    private fun handleFrameNack(pt: ByteArray) {
        if (pt.size < 6) return
        val nb = ByteBuffer.wrap(pt)
        val fid = nb.int
        val parts = synchronized(frameTxCache) { frameTxCache[fid] } ?: return
        while (nb.remaining() >= 2) {
            val idx = nb.short.toInt() and 0xFFFF
            if (idx < parts.size) sendEncryptedDgram(32, parts[idx])
        }
    }

    /**
     * Waits in 1 s polls and returns null only after close once the queue is empty, so packets
     * already queued are still handed out.
     */
    override fun recvPacket(): Pair<Byte, ByteArray>? {
        while (true) {
            if (closed && rxQueue.isEmpty()) return null
            rxQueue.poll(1, TimeUnit.SECONDS)?.let { return it }
        }
    }

    override fun close() {
        if (closed) return
        // Set first, so the send paths and the maintenance loop stop.
        closed = true
        maintThread.interrupt()
        onClose(crypto.sessionTag)
    }

    // Bakım: keepalive, RTO ile yeniden gönderim, kare NACK'leri, 20 sn sessizlik → kapat.
    private val maintThread = thread(isDaemon = true, name = "ZF-UdpMaint") {
        while (!closed) {
            try { Thread.sleep(30) } catch (_: InterruptedException) { break }
            val now = System.nanoTime()
            // Twenty seconds without any decryptable datagram closes the transport.
            if (now - lastRxNs > 20_000_000_000L) { close(); break }
            // 3 sn'dir gönderim yoksa keepalive
            if (now - lastTxNs > 3_000_000_000L) sendEncryptedDgram(48, "kp".toByteArray())
            // Timeout is 1.6 × RTT clamped to 55–250 ms: 30 ms gives 48, raised to 55; 200 ms
            // gives 320, cut to 250.
            val rto = ((rttMs * 1.6).coerceIn(55.0, 250.0) * 1e6).toLong()   // ns
            for ((_, u) in unacked) {
                // Any reliable packet still unacknowledged after 12 s closes the whole transport.
                if (now - u.firstNs > 12_000_000_000L) { close(); return@thread }   // 12 sn'de teslim edilemedi → kapat
                // Incrementing retries stops a later ACK of this packet from feeding the RTT
                // average.
                if (now - u.lastNs >= rto) { u.lastNs = now; u.retries++; sendEncryptedDgram(16, u.wire) }
            }
            // Eksik kareler: 650 ms'den eskiler atılır, kalanlar için en fazla 3 NACK.
            var incomplete = false
            synchronized(frameRx) {
                val it = frameRx.entries.iterator()
                while (it.hasNext()) {
                    val (fid, st) = it.next()
                    val age = now - st.tsNs
                    // Frames incomplete after 650 ms are discarded, which triggers a keyframe
                    // request below.
                    if (age > 650_000_000L) { it.remove(); incomplete = true; continue }
                    // The first NACK waits 60 ms after the frame was first seen, later ones are
                    // spaced 90 ms apart, and there are at most three.
                    if (age < 60_000_000L || st.nacks >= 3) continue
                    if (now - st.lastNackNs < 90_000_000L) continue
                    val miss = (0 until st.total).filter { !st.chunks.containsKey(it) }.take(200)
                    if (miss.isEmpty()) continue
                    st.nacks++; st.lastNackNs = now
                    val nb = ByteBuffer.allocate(4 + miss.size * 2).putInt(fid)
                    for (m in miss) nb.putShort(m.toShort())
                    sendEncryptedDgram(33, nb.array())
                }
            }
            // Throttled to one keyframe request per 400 ms; it shares lastKfReqNs with the request
            // in handleFrameChunk.
            if (incomplete && now - lastKfReqNs > 400_000_000L) {
                lastKfReqNs = now
                thread(isDaemon = true) { sendCtrl(JSONObject().put("type", "ctrl_keyframe")) }
            }
        }
    }
}
