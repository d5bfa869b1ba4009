/*
 * Carries encrypted packets over one TCP socket in the framing described below. sendPacket
 * serializes writers through wLock, takes the next sequence number from crypto, and authenticates
 * seq and type as associated data. recvPacket expects a single reader, because rxExpected is
 * advanced without locking. A write failure closes the transport, and a read failure, timeout or
 * rejected frame yields null.
 */
package com.lorrera.app

import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.Socket
import java.nio.ByteBuffer

//  TCP çerçevesi:  [u32 uzunluk][payload].
//  payload = [u64 seq][u8 mtype][ct]; aad = [u64 seq][u8 mtype].
class TcpP2PTransport(private val sock: Socket,
                               private val dis: DataInputStream,
                               private val dos: DataOutputStream,
                               override val crypto: ZFCrypto.SessionCrypto,
                               override val transportKind: String) : P2PTransport {
    /**
     * Checked both before and inside the lock, so a close from another thread stops any later
     * write.
     */
    @Volatile private var closed = false
    private var rxExpected = 0L
    private val wLock = Any()
    override val peerAddr = "${sock.inetAddress.hostAddress}:${sock.port}"

    override fun sendPacket(mtype: Byte, payload: ByteArray) {
        if (closed) return
        synchronized(wLock) {
            if (closed) return
            val seq = crypto.nextSeq()
            val aad = ByteBuffer.allocate(9).putLong(seq).put(mtype).array()
            val ct = crypto.encrypt(seq, payload, aad)
            try {
                // The length counts the 8-byte seq and 1-byte type plus the ciphertext, so 100
                // bytes of ciphertext give 109.
                dos.writeInt(9 + ct.size)   // payload uzunluğu
                dos.writeLong(seq); dos.writeByte(mtype.toInt()); dos.write(ct)
                dos.flush()                 // gerçek olarak gönder
            } catch (e: Exception) { close() }
        }
    }
    override fun recvPacket(): Pair<Byte, ByteArray>? = try {
        sock.soTimeout = 35000
        val len = dis.readInt()
        // Lengths below the 9-byte header or above 12 MiB yield null before any buffer is
        // allocated.
        if (len < 9 || len > 12 * 1024 * 1024) null else {
            val body = ByteArray(len); dis.readFully(body)
            val seq = ByteBuffer.wrap(body).long
            val mtype = body[8]
            // Only the exact next sequence is accepted, so a replayed or skipped frame yields null
            // and is not counted.
            if (seq != rxExpected) null else {
                rxExpected++
                val ct = body.copyOfRange(9, body.size)
                val aad = body.copyOfRange(0, 9)
                val pt = crypto.decrypt(seq, ct, aad, false)
                if (pt == null) null else (mtype to pt)
            }
        }
    } catch (e: Exception) { null }
    override fun close() { closed = true; try { sock.close() } catch (_: Exception) {} }
}
