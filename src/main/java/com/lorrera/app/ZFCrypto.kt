/*
 * Provides the app's identity, addressing and encryption helpers. A nine-digit peer ID and a
 * display name persist in shared preferences. IDs, call IDs and room IDs are hashed with fixed
 * labels into 24-hex-character MQTT topic suffixes. Signaling messages are sealed with
 * ChaCha20-Poly1305 under a key that HKDF derives from an ID, with that ID also used as associated
 * data. After both sides exchange X25519 public keys, EphemeralKeyPair.deriveSession builds a
 * SessionCrypto whose per-direction keys, counter nonces and ReplayWindow protect traffic, and
 * whose auth key signs punch packets.
 */
package com.lorrera.app

import android.content.Context
import android.util.Base64
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import org.json.JSONObject

object ZFCrypto {
    private val rng = SecureRandom()

    // ---------- ID ----------
    fun normalizeId(text: String) = text.filter { it.isDigit() }
    fun isValidId(text: String): Boolean {
        val d = normalizeId(text)
        // Requires exactly nine digits after non-digits are stripped and no leading zero, so valid
        // IDs span 100000000 to 999999999; "123-456-789" passes.
        return d.length == 9 && d[0] != '0'
    }
    fun formatId(id: String): String {
        val d = normalizeId(id)
        // "123456789" becomes "123 456 789"; input without nine digits comes back as the original
        // text, not the stripped digits.
        return if (d.length == 9) "${d.substring(0, 3)} ${d.substring(3, 6)} ${d.substring(6, 9)}" else id
    }

    fun getOrCreateIdentity(ctx: Context): Pair<String, String> {
        val sp = ctx.getSharedPreferences("zf_identity", Context.MODE_PRIVATE)
        var id = sp.getString("peer_id", "") ?: ""
        if (!isValidId(id)) {
            // nextInt(900_000_000) gives 0 to 899999999, so adding the offset always yields nine
            // digits with no leading zero, which passes isValidId; later calls reuse the stored
            // ID.
            id = (100_000_000 + rng.nextInt(900_000_000)).toString()
            sp.edit().putString("peer_id", id).apply()
        }
        // The default is the device model cut to 32 characters, while saveDisplayName allows up to
        // 40.
        val name = sp.getString("display_name", (android.os.Build.MODEL ?: "Android").take(32))
            ?: (android.os.Build.MODEL ?: "Android").take(32)
        return id to name
    }
    fun saveDisplayName(ctx: Context, name: String) {
        ctx.getSharedPreferences("zf_identity", Context.MODE_PRIVATE)
            .edit().putString("display_name", name.take(40)).apply()
    }

    fun hashPin(pin: String, peerId: String): String {
        // An empty PIN yields an empty string rather than a hash.
        if (pin.isEmpty()) return ""
        // The peer ID is normalized so formatted and raw forms of the same ID hash identically.
        return sha256Hex("zfr-pin-v2:${normalizeId(peerId)}:$pin")
    }

    // ---------- Relay topics ----------
    fun relayTopics(callId: String): Pair<String, String> {
        // Distinct labels give each direction its own topic, and both ends derive the same pair
        // from the shared callId.
        val h2v = sha256Hex("zfr-relay-h2v:$callId").substring(0, 24)
        val v2h = sha256Hex("zfr-relay-v2h:$callId").substring(0, 24)
        return "lorrera/v2/d/$h2v" to "lorrera/v2/d/$v2h"
    }

    // ---------- Conference ----------
    fun conferenceTopic(roomId: String): String {
        val t = sha256Hex("zfr-conf-v2:$roomId").substring(0, 24)
        return "lorrera/v2/c/$t"
    }
    fun createRoomCredentials(): Pair<String, String> {
        // Room numbers range from 100000 to 999999.
        val roomId = "ZFR-${100000 + rng.nextInt(900000)}"
        val key = ByteArray(32).also { rng.nextBytes(it) }
        // 32 bytes encode to 43 URL-safe characters with no padding or line breaks, the form
        // decodeRoomKey expects.
        val b64 = Base64.encodeToString(key, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        return roomId to b64
    }
    // Decode a room key written with URL-safe alphabet (-_) and NO padding;
    // the padding is restored before decoding.
    fun decodeRoomKey(keyB64: String): ByteArray {
        val clean = keyB64.trim()
        // A 43-character key gives (4 - 3) % 4 = 1 pad character; a length divisible by 4 gives (4
        // - 0) % 4 = 0.
        val pad = (4 - clean.length % 4) % 4
        return Base64.decode(clean + "=".repeat(pad), Base64.URL_SAFE or Base64.NO_WRAP)
    }

    // ---------- MQTT addresses ----------
    fun sha256Hex(input: String): String {
        val d = MessageDigest.getInstance("SHA-256").digest(input.toByteArray())
        // Each byte becomes two lowercase hex digits, 64 in all, so the substring(0, 24) calls
        // keep the first 12 digest bytes.
        return d.joinToString("") { "%02x".format(it) }
    }
    /**
     * Hashes raw bytes but returns hex, the same format as sha256Hex.
     */
    fun sha256Bytes(data: ByteArray): String {
        val d = MessageDigest.getInstance("SHA-256").digest(data)
        return d.joinToString("") { "%02x".format(it) }
    }
    /**
     * Hashes a file in 64 KB reads, giving the same hex as sha256Bytes over its whole content.
     */
    fun sha256File(f: File): String {
        val md = MessageDigest.getInstance("SHA-256"); val buf = ByteArray(64 * 1024)
        f.inputStream().use { while (true) { val n = it.read(buf); if (n < 0) break; md.update(buf, 0, n) } }
        return md.digest().joinToString("") { "%02x".format(it) }
    }
    fun signalingTopic(hostId: String) = "lorrera/v2/p/" + sha256Hex("zfr-topic-v2:${normalizeId(hostId)}").substring(0, 24)
    fun replyTopic(callId: String) = "lorrera/v2/r/" + sha256Hex("zfr-reply-v2:$callId").substring(0, 24)

    fun parseInviteIds(rawText: String): List<String> {
        val out = ArrayList<String>()
        // The lookarounds stop matches inside longer digit runs, and each group may be followed by
        // one optional space or hyphen; "call 123-456 789" yields "123456789".
        val rx = Regex("(?<!\\d)([1-9]\\d{2})[\\s\\-]?(\\d{3})[\\s\\-]?(\\d{3})(?!\\d)")
        for (m in rx.findAll(rawText)) {
            val cand = m.groupValues[1] + m.groupValues[2] + m.groupValues[3]
            if (isValidId(cand) && cand !in out) out.add(cand)
        }
        // The fallback runs only when the pattern found nothing: it splits on separators and
        // strips non-digits from each piece, so "12 34 56 789" still yields one ID. Both passes
        // skip duplicates and keep first-seen order.
        if (out.isNotEmpty()) return out
        for (p in rawText.split(Regex("[,;\\n\\r/|]+"))) {
            val d = normalizeId(p)
            if (d.length == 9 && isValidId(d) && d !in out) out.add(d)
        }
        return out
    }

    // ---------- ID-encrypted signaling ----
    fun ntfyChannel(topic: String) = "zfr_" + sha256Hex("zfr-ntfy-v2:$topic").substring(0, 28)

    fun hkdfSha256(ikm: ByteArray, salt: ByteArray, info: ByteArray, length: Int): ByteArray {
        val gen = org.bouncycastle.crypto.generators.HKDFBytesGenerator(org.bouncycastle.crypto.digests.SHA256Digest())
        gen.init(org.bouncycastle.crypto.params.HKDFParameters(ikm, salt, info))
        val out = ByteArray(length)
        gen.generateBytes(out, 0, length)
        return out
    }

    /**
     * The same secretId always gives the same 32-byte key, since the ID is the HKDF info and the
     * input key material and salt are fixed strings.
     */
    private fun deriveSignalKey(secretId: String): ByteArray = hkdfSha256(
        "zfr-p2p-signaling-key-material".toByteArray(),
        "lorrera-sig-salt-v2".toByteArray(),
        secretId.toByteArray(),
        32
    )

    fun aeadEncrypt(key: ByteArray, nonce12: ByteArray, pt: ByteArray, aad: ByteArray): ByteArray {
        val c = org.bouncycastle.crypto.modes.ChaCha20Poly1305()
        c.init(true, org.bouncycastle.crypto.params.AEADParameters(
            org.bouncycastle.crypto.params.KeyParameter(key), 128, nonce12, aad))
        // The output size includes the 16-byte tag set by the 128-bit MAC size.
        val out = ByteArray(c.getOutputSize(pt.size))
        val len = c.processBytes(pt, 0, pt.size, out, 0)
        c.doFinal(out, len)
        return out
    }

    fun aeadDecrypt(key: ByteArray, nonce12: ByteArray, ct: ByteArray, aad: ByteArray): ByteArray? {
        // Any failure, including a tag mismatch from a wrong key, nonce or associated data,
        // returns null instead of throwing.
        return try {
            val c = org.bouncycastle.crypto.modes.ChaCha20Poly1305()
            c.init(false, org.bouncycastle.crypto.params.AEADParameters(
                org.bouncycastle.crypto.params.KeyParameter(key), 128, nonce12, aad))
            val out = ByteArray(c.getOutputSize(ct.size))
            val len = c.processBytes(ct, 0, ct.size, out, 0)
            c.doFinal(out, len)
            out
        } catch (e: Exception) { null }
    }

    fun sealSignal(secretId: String, obj: JSONObject): ByteArray {
        // Works on a copy so the caller's object does not gain the ts field.
        val o = JSONObject(obj.toString())
        // Fractional seconds, which openSignal compares against its age limit.
        o.put("ts", System.currentTimeMillis() / 1000.0)
        val pt = o.toString().toByteArray()
        val key = deriveSignalKey(secretId)
        val nonce = ByteArray(12).also { rng.nextBytes(it) }
        val ct = aeadEncrypt(key, nonce, pt, secretId.toByteArray())
        // Wire format: a 12-byte random nonce followed by the ciphertext and its tag.
        return nonce + ct
    }

    fun openSignal(secretId: String, blob: ByteArray, maxAgeSec: Double = 0.0): JSONObject? {
        // 28 bytes is a 12-byte nonce plus a 16-byte tag, the minimum for an empty plaintext.
        if (blob.size < 28) return null
        val key = deriveSignalKey(secretId)
        val nonce = blob.copyOfRange(0, 12)
        val ct = blob.copyOfRange(12, blob.size)
        val pt = aeadDecrypt(key, nonce, ct, secretId.toByteArray()) ?: return null
        return try {
            val o = JSONObject(String(pt))
            // A maxAgeSec of 0 disables the check; otherwise timestamps too old or too far ahead
            // are rejected, and a missing ts reads as 0 and fails any positive window.
            if (maxAgeSec > 0) {
                val ts = o.optDouble("ts", 0.0)
                val now = System.currentTimeMillis() / 1000.0
                if (kotlin.math.abs(now - ts) > maxAgeSec) return null
            }
            o
        } catch (e: Exception) { null }
    }

    // ---------- X25519 P2P session ----------
    class EphemeralKeyPair {
        /**
         * Each instance generates a fresh private key that is kept only in memory.
         */
        private val priv = org.bouncycastle.crypto.params.X25519PrivateKeyParameters(rng)
        val pubBytes: ByteArray = priv.generatePublicKey().encoded
        val pubB64: String = Base64.encodeToString(pubBytes, Base64.NO_WRAP)

        fun deriveSession(peerPubB64: String, callId: String, isHost: Boolean): SessionCrypto {
            val peerRaw = Base64.decode(peerPubB64, Base64.DEFAULT)
            val pub = org.bouncycastle.crypto.params.X25519PublicKeyParameters(peerRaw, 0)
            val shared = ByteArray(32)
            priv.generateSecret(pub, shared, 0)

            // Every key comes from the same X25519 secret with callId as salt and differs only by
            // its info label and length.
            fun k(info: String, len: Int = 32) = hkdfSha256(shared, callId.toByteArray(), info.toByteArray(), len)
            val h2v = k("zfr-p2p-h2v")
            val v2h = k("zfr-p2p-v2h")
            val auth = k("zfr-p2p-punch-auth")
            val tag = k("zfr-p2p-session-tag", 8)
            val sasBytes = k("zfr-p2p-sas", 4)
            // SAS bytes 0x1A, 0x2B, 0x3C, 0x4D render as "1A2B-3C4D", which both ends can compare.
            val sas = "%02X%02X-%02X%02X".format(sasBytes[0], sasBytes[1], sasBytes[2], sasBytes[3])
            // The host sends with h2v and the viewer receives with h2v, so each side's tx key is
            // the other's rx key.
            return SessionCrypto(
                txKey = if (isHost) h2v else v2h,
                rxKey = if (isHost) v2h else h2v,
                authKey = auth, sessionTag = tag, sasCode = sas, isHost = isHost
            )
        }
    }

    /**
     * Accepts each sequence number at most once within the latest 2048, using one slot per value
     * of seq mod 2048.
     */
    class ReplayWindow {
        private var max = -1L
        private val bits = LongArray(2048) { -1L }
        @Synchronized fun checkAndMark(seq: Long): Boolean {
            if (seq < 0) return false
            // With max at 5000, seq 2952 is rejected (5000 - 2952 = 2048) but 2953 is accepted if
            // unseen.
            if (seq > max) max = seq else if (max - seq >= 2048) return false
            val idx = (seq and 2047L).toInt()
            // Each slot holds the last sequence stored there, and the initial -1 never matches a
            // non-negative seq.
            if (bits[idx] == seq) return false
            bits[idx] = seq
            return true
        }
    }

    class SessionCrypto(
        private val txKey: ByteArray,
        private val rxKey: ByteArray,
        private val authKey: ByteArray,
        val sessionTag: ByteArray,
        val sasCode: String,
        val isHost: Boolean,
    ) {
        private var txSeq = 0L
        /**
         * Distinct per-direction prefixes keep the two directions' nonces apart even for the same
         * seq; each side's rxPrefix is the other side's txPrefix.
         */
        private val txPrefix = if (isHost) byteArrayOf(0x48,0x5A,0x33,0x01) else byteArrayOf(0x56,0x5A,0x33,0x01)
        private val rxPrefix = if (isHost) byteArrayOf(0x56,0x5A,0x33,0x01) else byteArrayOf(0x48,0x5A,0x33,0x01)
        private val replay = ReplayWindow()

        /**
         * Returns 0, 1, 2, … for callers to pass to encrypt.
         */
        @Synchronized fun nextSeq() = txSeq++

        private fun makeNonce(prefix: ByteArray, seq: Long): ByteArray {
            val n = ByteArray(12)
            System.arraycopy(prefix, 0, n, 0, 4)
            // Writes seq big-endian into nonce bytes 4 to 11.
            for (i in 0..7) n[4 + i] = ((seq ushr (56 - i * 8)) and 0xFF).toByte()
            return n
        }
        fun encrypt(seq: Long, pt: ByteArray, aad: ByteArray): ByteArray =
            aeadEncrypt(txKey, makeNonce(txPrefix, seq), pt, aad)
        fun decrypt(seq: Long, ct: ByteArray, aad: ByteArray, checkReplay: Boolean = true): ByteArray? {
            if (seq < 0) return null
            val pt = aeadDecrypt(rxKey, makeNonce(rxPrefix, seq), ct, aad) ?: return null
            // Marking happens only after authentication succeeds, so packets that fail decryption
            // never occupy window slots.
            if (checkReplay && !replay.checkAndMark(seq)) return null
            return pt
        }

        fun makePunchMac(kind: Int, nonce8: ByteArray): ByteArray {
            val mac = javax.crypto.Mac.getInstance("HmacSHA256")
            mac.init(javax.crypto.spec.SecretKeySpec(authKey, "HmacSHA256"))
            mac.update(sessionTag); mac.update(kind.toByte()); mac.update(nonce8)
            // The HMAC covers the session tag, the low byte of kind and the nonce, truncated to 16
            // bytes.
            return mac.doFinal().copyOf(16)
        }
        /**
         * MessageDigest.isEqual compares the MACs without stopping at the first differing byte.
         */
        fun verifyPunchMac(kind: Int, nonce8: ByteArray, mac16: ByteArray): Boolean =
            MessageDigest.isEqual(makePunchMac(kind, nonce8), mac16)
    }
}
