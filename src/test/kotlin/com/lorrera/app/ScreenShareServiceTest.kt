/*
 * Runs the real ScreenShareService under Robolectric on the host end of a loopback TCP pair, while
 * the test acts as the viewer on the other end. start() puts the host end and a permission into
 * ZFSessionHolder before the lazily built service reads them, then expects ctrl_accept. next()
 * makes sure the service exists and returns its next control reply; ctrl() sends control JSON and
 * chunk() sends type-5 file data. Most tests end with a ping and wait for its pong, so the service
 * has handled the earlier messages before the assertions run.
 */
package com.lorrera.app

import android.content.Intent
import android.os.Environment
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreenShareServiceTest {
    private lateinit var v: TcpP2PTransport
    /**
     * result_code -1 is Activity.RESULT_OK. Being lazy, the service is created only on first use,
     * after start() has filled ZFSessionHolder.
     */
    private val svc by lazy {
        Robolectric.buildService(ScreenShareService::class.java, Intent().putExtra("result_code", -1).putExtra("result_data", Intent()))
            .create().startCommand(0, 1).get()
    }

    private fun start(perm: String) {
        // The holder fields must be set before next() first touches svc, since the service takes
        // the pending transport when it is created.
        val (h, viewer) = tcpPair(); v = viewer
        ZFSessionHolder.pendingHostTransport = h; ZFSessionHolder.pendingHostPerm = perm
        val acc = next()
        assertEquals("ctrl_accept", acc.getString("type")); assertEquals(perm, acc.getString("perm"))
        // ctrl_accept echoes the permission and carries the host transport's SAS code.
        assertEquals(h.crypto.sasCode, acc.getString("sas_code"))
    }
    /**
     * Touching svc creates the service if needed; non-control packets are skipped until a control
     * reply arrives.
     */
    private fun next(): JSONObject { svc; while (true) { val p = v.recvPacket()!!; if (p.first == 2.toByte()) return JSONObject(String(p.second)) } }
    private fun ctrl(vararg kv: Pair<String, Any>) = v.sendCtrl(JSONObject().apply { kv.forEach { put(it.first, it.second) } })
    /**
     * Layout: one byte of tid length, an 8-byte big-endian offset, the tid bytes, then the data.
     * For example, tid "t1", offset 0 and one data byte give 1 + 8 + 2 + 1 = 12 bytes. tid.length
     * counts chars, so it matches the byte count only for ASCII tids like the ones used here.
     */
    private fun chunk(tid: String, off: Long, data: ByteArray) = v.sendPacket(5, ByteBuffer.allocate(9 + tid.length + data.size)
        .put(tid.length.toByte()).putLong(off).put(tid.toByteArray()).put(data).array())

    @After fun tearDown() { svc.onDestroy() }

    @Test fun pingFolderListAndHardwareInfo() {
        start("full")
        ctrl("type" to "ctrl_ping", "t" to 2.5)
        // The pong echoes the ping's t value exactly.
        assertEquals(2.5, next().apply { assertEquals("ctrl_pong", getString("type")) }.getDouble("t"), 0.0)
        val dir = File(Environment.getExternalStorageDirectory(), "liste").apply { File(this, "b-klasor").mkdirs() }
        File(dir, "a.txt").writeText("x")
        ctrl("type" to "file_list_req", "req_id" to "r1", "path" to dir.path)
        val resp = next(); assertEquals("r1", resp.getString("req_id"))
        val entries = resp.getJSONObject("data").getJSONArray("entries")
        // The folder is listed before the file even though its name sorts after it alphabetically,
        // so directories come first.
        assertEquals(listOf("b-klasor", "a.txt"), (0 until entries.length()).map { entries.getJSONObject(it).getString("name") })
        ctrl("type" to "hw_info_req")
        val info = next().getJSONObject("info")
        // Checks only that each hardware key is present, not its value.
        for (k in listOf("hostname", "os", "ram_total_gb", "disks", "network", "uptime_sec")) assertTrue(k, info.has(k))
    }

    @Test fun viewOnlyRefusesFiles() {
        start("view")
        ctrl("type" to "file_list_req", "req_id" to "r2", "path" to "__ROOT__")
        // View-only access answers a listing with an error.
        assertEquals("Tam Kontrol yetkisi gerekir.", next().getJSONObject("data").getString("error"))
        ctrl("type" to "file_pull_req", "tid" to "p", "remote_path" to File(Environment.getExternalStorageDirectory(), "x").apply { writeText("x") }.path)
        // Any file_send_start for the pull would arrive before the pong, so getting ctrl_pong as
        // the next reply shows the pull was refused without a reply.
        ctrl("type" to "ctrl_ping", "t" to 1.0)
        assertEquals("ctrl_pong", next().getString("type"))
    }

    @Test fun pushedFileLandsInDownloads() {
        start("full")
        val data = ByteArray(70_000) { (it * 7).toByte() }
        // The ../ in the filename must not escape: the file lands as gelen.bin directly under
        // Downloads/LorreRa.
        ctrl("type" to "file_send_start", "tid" to "t1", "filename" to "../gelen.bin", "dest_dir" to "", "size" to data.size)
        var off = 0
        while (off < data.size) {
            // 70000 bytes in 24 KiB chunks: 24576, 24576 and 20848, each acked before the next
            // chunk is sent.
            val n = minOf(24 * 1024, data.size - off)
            chunk("t1", off.toLong(), data.copyOfRange(off, off + n)); off += n
            assertEquals("t1", next().apply { assertEquals("file_chunk_ack", getString("type")) }.getString("tid"))
        }
        // The ping after file_send_end, and waiting for its reply, makes sure the service has
        // finished the file before it is read.
        ctrl("type" to "file_send_end", "tid" to "t1"); ctrl("type" to "ctrl_ping", "t" to 0); next()
        val f = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "LorreRa/gelen.bin")
        assertArrayEquals(data, f.readBytes())
    }

    @Test fun pushToAFolderThatCannotBeMadeKeepsTheSessionAlive() {
        start("full")
        val notDir = File(Environment.getExternalStorageDirectory(), "dosya-degil").apply { writeText("x") }
        // The destination lies under a regular file, so it cannot be created.
        ctrl("type" to "file_send_start", "tid" to "t2", "filename" to "a.bin", "dest_dir" to File(notDir, "alt").path, "size" to 1)
        chunk("t2", 0, byteArrayOf(1)); ctrl("type" to "ctrl_ping", "t" to 3.0)
        // The chunk must still be acked and the ping answered within 5 s; the timeout fails the
        // test instead of leaving it blocked.
        val replies = CompletableFuture.supplyAsync { listOf(next(), next()) }.get(5, TimeUnit.SECONDS)
        assertEquals(listOf("file_chunk_ack", "ctrl_pong"), replies.map { it.getString("type") })
    }

    @Test fun pulledFileComesInAckedChunksWithItsHash() {
        start("full")
        val data = ByteArray(130_000) { (it % 251).toByte() }
        val src = File(Environment.getExternalStorageDirectory(), "cek.bin").apply { writeBytes(data) }
        ctrl("type" to "file_pull_req", "tid" to "p1", "remote_path" to src.path)
        // file_send_start carries the total size, 130000 here, and a sha256 that is compared with
        // the end packet's.
        val st = next(); assertEquals("file_send_start", st.getString("type")); assertEquals(data.size.toLong(), st.getLong("size"))
        val got = java.io.ByteArrayOutputStream(); var end: JSONObject? = null
        while (end == null) {
            val p = v.recvPacket()!!
            if (p.first == 5.toByte()) {
                val tl = p.second[0].toInt()
                // Each type-5 packet's offset must equal the bytes received so far, so chunks
                // arrive in order with no gaps. Every chunk is acked before more arrive.
                assertEquals(got.size().toLong(), ByteBuffer.wrap(p.second, 1, 8).long)
                got.write(p.second, 9 + tl, p.second.size - 9 - tl)
                ctrl("type" to "file_chunk_ack", "tid" to "p1")
            } else JSONObject(String(p.second)).takeIf { it.getString("type") == "file_send_end" }?.let { end = it }
        }
        assertArrayEquals(data, got.toByteArray())
        // The end packet's hash must be the SHA-256 of the data and equal the hash announced at
        // the start.
        assertEquals(ZFCrypto.sha256Bytes(data), end!!.getString("sha256")); assertEquals(st.getString("sha256"), end!!.getString("sha256"))
    }

    @Test fun disconnectEndsServiceAndClosesTransport() {
        start("full")
        ctrl("type" to "ctrl_disconnect")
        // After ctrl_disconnect, the service closes the transport, so the viewer reads null, and
        // it stops itself with active false.
        assertNull(v.recvPacket())
        assertTrue(waitUntil(5000) { shadowOf(svc).isStoppedBySelf && !svc.active })
    }
}
