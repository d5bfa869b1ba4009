/*
 * The one interface that the TCP, UDP and MQTT relay transports implement and that the host,
 * viewer and engine code use alike. Packet types: 1 frame, 2 control JSON, 3 host sound,
 * 4 microphone, 5 file chunk.
 */
package com.lorrera.app

import java.nio.ByteBuffer
import org.json.JSONObject

interface P2PTransport {
    val crypto: ZFCrypto.SessionCrypto
    val transportKind: String
    val peerAddr: String

    fun sendPacket(mtype: Byte, payload: ByteArray)
    /** The next packet as (type, payload), or null once the transport has ended. */
    fun recvPacket(): Pair<Byte, ByteArray>?
    fun close()

    /** One type-2 packet of UTF-8 JSON, what every receiver reads. */
    fun sendCtrl(json: JSONObject) = sendPacket(2, json.toString().toByteArray(Charsets.UTF_8))

    /**
     * One type-1 packet: the 13-byte header that UdpP2PTransport delivers (fid, codec, x, y, w, h)
     * and the JPEG, so a viewer reads frames alike on every transport.
     */
    fun sendFrame(fid: Int, codec: Int, x: Int, y: Int, w: Int, h: Int, jpeg: ByteArray) =
        sendPacket(1, ByteBuffer.allocate(13 + jpeg.size).putInt(fid).put(codec.toByte())
            .putShort(x.toShort()).putShort(y.toShort()).putShort(w.toShort()).putShort(h.toShort())
            .put(jpeg).array())
}
