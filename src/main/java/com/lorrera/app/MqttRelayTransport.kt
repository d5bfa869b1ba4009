package com.lorrera.app

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.HashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.math.max
import kotlin.math.min

/** MQTT üzerinden, parçalara bölünmüş ve oturum anahtarıyla şifrelenmiş paketler taşıyan P2PTransport.
 * Gönderim txTopic'e, alım rxTopic'ten (feedMqtt ile) yapılır. */
class MqttRelayTransport(
    private val mqtt: MqttTlsClient,
    private val txTopic: String,
    private val rxTopic: String,
    override val crypto: ZFCrypto.SessionCrypto,
    private val onCloseCb: (String) -> Unit
) : P2PTransport {
    override val transportKind = "Şifreli Yedek Tünel (E2EE)"
    override val peerAddr = "TLS:${mqtt.host}"

    @Volatile private var closed = false
    private val txLock = Object()
    private var msgId = 0

    /** Parçalı yeniden birleştirme tamponu: msgId -> (total, parts, ilk zaman). */
    private data class RxEntry(val total: Int, val parts: HashMap<Int, ByteArray>, val tsNs: Long)
    private val rxParts = HashMap<Int, RxEntry>()

    private val rxQueue = LinkedBlockingQueue<Pair<Byte, ByteArray>>(256)

    @Volatile private var lastRxNs = System.nanoTime()

    /** Keepalive + parça temizliği: 4 sn'de bir canlılığı denetler, takılı kalan
     * parça tamponlarını temizler ve PING yollar. */
    private val maintThread = thread(isDaemon = true, name = "ZF-RelayMaint") {
        while (!closed) {
            try {
                Thread.sleep(4000)
                val now = System.nanoTime()
                // 32 sn'dir trafik yoksa ya da MQTT bağlantısı koptuysa kapat.
                if (now - lastRxNs > 32_000_000_000L || !mqtt.connected) { close(); return@thread }
                // 8 sn'den eski takılmış parçalı girdileri temizle (bellek sızıntısına karşı).
                synchronized(rxParts) {
                    val dead = rxParts.entries.filter { now - it.value.tsNs > 8_000_000_000L }
                    for (e in dead) rxParts.remove(e.key)
                }
                // 1-bayt PING doğrudan mqtt.publish ile yollanır; şifreleme ve parçalama yolundan geçmez.
                mqtt.publish(txTopic, byteArrayOf('K'.code.toByte()))
            } catch (_: InterruptedException) { break }
        }
    }

    /** Paket gönder. Şifreli çerçeve 28000 bayt'ı aşarsa parçalara bölünür; alıcı
     * yeniden birleştirir. Boş payload geçerlidir. */
    override fun sendPacket(mtype: Byte, payload: ByteArray) {
        if (closed || !mqtt.connected) return
        synchronized(txLock) {
            if (closed || !mqtt.connected) return
            val seq = crypto.nextSeq()
            val aad = ByteBuffer.allocate(9).putLong(seq).put(mtype).array()
            val ct = crypto.encrypt(seq, payload, aad)
            val wire = aad + ct
            val msg = msgId++
            // Parça başına en fazla 28000 bayt.
            val CHUNK = 28_000
            val total = max(1, (wire.size + CHUNK - 1) / CHUNK)
            for (i in 0 until total) {
                if (closed) return
                val off = i * CHUNK
                val len = min(wire.size, off + CHUNK) - off
                val pkt = ByteBuffer.allocate(9 + len).put('R'.code.toByte())
                    .putInt(msg).putShort(i.toShort()).putShort(total.toShort())
                    .put(wire, off, len).array()
                if (!mqtt.publish(txTopic, pkt)) { close(); return }
                if (total > 1) {
                    try { Thread.sleep(4) } catch (_: InterruptedException) { return }
                }
            }
        }
    }

    /** Gelen MQTT yükünü işle: 'K' keepalive, 'X' kapatma, 'R' parçaları birleştirilip
     * şifresi çözülerek alım kuyruğuna konur. */
    fun feedMqtt(data: ByteArray) {
        if (closed || data.isEmpty()) return
        val now = System.nanoTime()
        if (data.size == 1 && data[0] == 'K'.code.toByte()) { lastRxNs = now; return }
        if (data.size == 1 && data[0] == 'X'.code.toByte()) { close(); return }
        if (data.size < 9 || data[0] != 'R'.code.toByte()) return
        val bb = ByteBuffer.wrap(data)
        bb.get() // 'R'
        val msg = bb.int
        val idx = bb.short.toInt() and 0xFFFF
        val total = bb.short.toInt() and 0xFFFF
        if (total == 0 || idx >= total) return
        // Parçayı biriktir; tam mesaj geldiyse birleşik çerçeveyi döndür.
        val tamamlanan: ByteArray = synchronized(rxParts) {
            val e = rxParts.getOrPut(msg) { RxEntry(total, hashMapOf(), now) }
            e.parts[idx] = data.copyOfRange(9, data.size)
            if (e.parts.size == e.total) {
                rxParts.remove(msg)
                val baos = ByteArrayOutputStream()
                for (i in 0 until e.total) baos.write(e.parts[i]!!)
                baos.toByteArray()
            } else null
        } ?: return
        if (tamamlanan.size < 9) return
        val bb2 = ByteBuffer.wrap(tamamlanan)
        val seq = bb2.long
        val mtype = bb2.get()
        val aad = tamamlanan.copyOfRange(0, 9)
        val ct = tamamlanan.copyOfRange(9, tamamlanan.size)
        val pt = crypto.decrypt(seq, ct, aad, true) ?: return
        lastRxNs = now
        rxQueue.offer(mtype to pt)
    }

    /** 1 sn aralıklarla kuyruğu yoklar; kapatılmış ve kuyruk boşsa null döner. */
    override fun recvPacket(): Pair<Byte, ByteArray>? {
        while (true) {
            if (closed && rxQueue.isEmpty()) return null
            val r = rxQueue.poll(1, TimeUnit.SECONDS)
            if (r != null) return r
        }
    }

    override fun close() {
        if (closed) return
        closed = true
        maintThread.interrupt()
        try {
            if (mqtt.connected) { mqtt.publish(txTopic, byteArrayOf('X'.code.toByte())); mqtt.unsubscribe(rxTopic) }
        } catch (_: Exception) {}
        onCloseCb(rxTopic)
    }
}
