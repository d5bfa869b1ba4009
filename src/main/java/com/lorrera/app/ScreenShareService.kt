/*
 * Runs the host side of a remote session: it mirrors the screen into a virtual display, streams
 * JPEG frames to the viewer, and answers the viewer's control and file packets. onStartCommand
 * takes the pending transport and permission from ZFSessionHolder, announces the session, then
 * starts a capture thread and a receive thread. All worker threads loop on the shared active flag.
 * Incoming file chunks go to streams in rxFiles keyed by transfer id. Outgoing transfers pause on
 * latches in txAcks, which the receive thread releases.
 */
package com.lorrera.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Environment
import android.os.IBinder
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * Android ekran/dosya paylaşım arka plan servisi.
 *
 * Ön plan bildirimiyle çalışır:
 *  • giden: ~15 fps JPEG ekran kareleri
 *  • gelen: dosya gönder/çek, dosya listesi ve donanım bilgisi istekleri
 */
class ScreenShareService : Service() {
    /**
     * Volatile because the capture, receive and send threads all read it. Clearing it from cleanup
     * or from ctrl_disconnect ends every loop.
     */
    @Volatile var active = false
    private var projection: MediaProjection? = null
    private var vDisplay: VirtualDisplay? = null
    private var imageReader: ImageReader? = null
    /**
     * Kept so cleanup can close the transport that onStartCommand was given.
     */
    private var tr: P2PTransport? = null
    /**
     * Holds one latch per outgoing transfer id. sendFileToPeer registers the latch and the receive
     * thread counts it down on file_chunk_ack.
     */
    internal val txAcks = ConcurrentHashMap<String, CountDownLatch>()
    /**
     * Maps transfer id to the open output stream and its target file, from file_send_start until
     * file_send_end or cleanup.
     */
    private val rxFiles = ConcurrentHashMap<String, Pair<FileOutputStream, File>>()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Called before getMediaProjection, because recent Android versions require a running
        // foreground service before screen capture can start.
        startForegroundCompat()
        val resultCode = intent?.getIntExtra("result_code", 0) ?: 0
        @Suppress("DEPRECATION")
        val data: Intent? = intent?.getParcelableExtra("result_data")
        val transport = ZFSessionHolder.pendingHostTransport
        val perm = ZFSessionHolder.pendingHostPerm
        // Without the transport or the consent intent there is nothing to share, so the service
        // stops. START_NOT_STICKY keeps the system from restarting it with a null intent.
        if (transport == null || data == null) { stopSelf(); return START_NOT_STICKY }
        tr = transport
        val mpm = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        projection = mpm.getMediaProjection(resultCode, data)
        active = true

        val dm = resources.displayMetrics
        // Halves the screen size, enforces a minimum, and clears the lowest bit to get an even
        // value. For example, a height of 2338 gives 1169 and then 1168.
        val w = (dm.widthPixels / 2).coerceAtLeast(360) and (-2)
        val h = (dm.heightPixels / 2).coerceAtLeast(640) and (-2)
        val dpi = dm.densityDpi

        // Önce “paylaşımdayız” bildir (viewer hemen pencereyi açsın)
        transport.sendCtrl(JSONObject().apply {
            // Reports a single monitor with the capture size, so the viewer can size its window
            // before any frame arrives.
            put("type", "ctrl_accept"); put("perm", perm)
            put("host_name", Build.MODEL + " (Android)")
            put("monitors", JSONArray().put(JSONObject().put("index", 1)
                .put("name", "Android Ekran (${w}x${h})").put("width", w).put("height", h)))
            put("active_monitor", 1); put("sas_code", transport.crypto.sasCode); put("transport", transport.transportKind)
        })

        // ── Ekran yakala (JPEG; ~15 fps) ──
        imageReader = ImageReader.newInstance(w, h, PixelFormat.RGBA_8888, 2)
        // AUTO_MIRROR copies the default display into the ImageReader surface. The reader buffers
        // at most two images.
        vDisplay = projection?.createVirtualDisplay("ZF_Cap", w, h, dpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader?.surface, null, null)
        thread(isDaemon = true, name = "ZF-AndCap") {
            var fid = 0
            while (active) {
                try {
                    // acquireLatestImage drops older queued images and returns null when no new
                    // frame is ready.
                    val img = imageReader?.acquireLatestImage()
                    if (img != null) {
                        val plane = img.planes[0]; val buf = plane.buffer
                        val pixelStride = plane.pixelStride; val rowStride = plane.rowStride
                        // rowStride can exceed width times pixelStride. With w=540, pixelStride 4
                        // and rowStride 2176, the padding is 16 bytes, so the bitmap is 544 pixels
                        // wide and is then cropped to 540.
                        val rowPadding = rowStride - pixelStride * w
                        val bmp = Bitmap.createBitmap(w + rowPadding / pixelStride, h, Bitmap.Config.ARGB_8888)
                        bmp.copyPixelsFromBuffer(buf); img.close()
                        val cropped = if (rowPadding > 0) Bitmap.createBitmap(bmp, 0, 0, w, h) else bmp
                        val baos = ByteArrayOutputStream()
                        cropped.compress(Bitmap.CompressFormat.JPEG, 55, baos)
                        if (cropped !== bmp) cropped.recycle(); bmp.recycle()
                        // Each frame covers the full area at origin 0,0, and the frame id rises by
                        // one per frame.
                        transport.sendFrame(fid++, 0, 0, 0, w, h, baos.toByteArray())
                    }
                    // A 65 ms pause plus encoding time caps output at roughly 15 frames per
                    // second.
                    Thread.sleep(65)
                } catch (e: Exception) { break }
            }
        }

        // ── Viewer→Host dosya + bilgi iş parçacığı ──
        thread(isDaemon = true, name = "ZF-AndHostRx") {
            val dlDir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "LorreRa")
            while (active) {
                // A null packet means the transport ended. The loop exits to cleanup and stopSelf.
                val pkt = transport.recvPacket() ?: break
                // The type byte is read as unsigned. 0x02 carries JSON control messages and 0x05
                // carries file chunks.
                when (pkt.first.toUByte().toInt()) {
                    0x02 -> {
                        // A packet that is not valid JSON is skipped and the loop keeps reading.
                        val ev = try { JSONObject(String(pkt.second, Charsets.UTF_8)) } catch (e: Exception) { continue }
                        when (ev.optString("type")) {
                            "ctrl_disconnect" -> { active = false; break }
                            "ctrl_ping" -> transport.sendCtrl(JSONObject().put("type", "ctrl_pong").put("t", ev.optDouble("t", 0.0)))
                            "file_send_start" -> {
                                // Taking only the name part drops any directory components from
                                // the sent filename.
                                val tid = ev.optString("tid"); val fname = File(ev.optString("filename", "dosya")).name
                                // A caller-chosen destination is used only with "full" permission
                                // and a non-empty dest_dir. Otherwise files go to
                                // Downloads/LorreRa.
                                val destDir = if (perm == "full" && ev.optString("dest_dir").isNotEmpty()) File(ev.optString("dest_dir")) else dlDir
                                destDir.mkdirs(); val outF = File(destDir, fname)
                                // FileOutputStream truncates any existing file with that name. A
                                // target that cannot be created leaves the tid unknown, so its
                                // chunks are acknowledged and dropped.
                                try { rxFiles[tid] = FileOutputStream(outF) to outF } catch (e: Exception) {}
                            }
                            "file_chunk_ack" -> { txAcks[ev.optString("tid")]?.countDown() }
                            "file_send_end" -> { val tid = ev.optString("tid"); rxFiles.remove(tid)?.first?.close() }
                            "file_pull_req" -> if (perm == "full") {
                                // Pull requests need "full" permission. Only regular files are
                                // sent, and anything else gets no reply.
                                val tid = ev.optString("tid"); val f = File(ev.optString("remote_path"))
                                if (f.isFile) sendFileToPeer(transport, f, tid)
                            }
                            "file_list_req" -> {
                                val reqId = ev.optString("req_id")
                                // Directory listing also requires "full" permission. Otherwise the
                                // response carries an error object under the same req_id.
                                val data = if (perm == "full") AndroidHostHelpers.listDir(ev.optString("path", "__ROOT__"))
                                           else JSONObject().put("error", "Tam Kontrol yetkisi gerekir.")
                                transport.sendCtrl(JSONObject().put("type", "file_list_resp").put("req_id", reqId).put("data", data))
                            }
                            "hw_info_req" -> transport.sendCtrl(JSONObject().put("type", "hw_info_resp").put("info", AndroidHostHelpers.collectHardwareInfo(this)))
                        }
                    }
                    0x05 -> {
                        val body = pkt.second
                        // The layout is 1 byte for the tid length, 8 bytes of offset, the tid,
                        // then data. The check ensures the header and tid fit in the body.
                        if (body.size >= 9 && body.size >= 9 + (body[0].toInt() and 0xFF)) {
                            val bb = ByteBuffer.wrap(body)
                            val tlen = bb.get().toInt() and 0xFF
                            // Reading the offset moves the buffer position to the tid bytes. The
                            // data start is computed as 9 + tlen.
                            @Suppress("UNUSED_VARIABLE") val offset = bb.long
                            val tb = ByteArray(tlen); bb.get(tb); val tid = String(tb, Charsets.UTF_8)
                            val f = rxFiles[tid]
                            // Data is appended in arrival order. An unknown tid skips the write
                            // but is still acknowledged.
                            f?.first?.write(body, 9 + tlen, body.size - 9 - tlen)
                            transport.sendCtrl(JSONObject().put("type", "file_chunk_ack").put("tid", tid))
                        }
                    }
                }
            }
            // Runs on any loop exit, whether from disconnect, transport end or the active flag
            // being cleared.
            cleanup(); stopSelf()
        }
        return START_NOT_STICKY
    }

    /** Dosyayı viewer'a parçalar halinde gönderir; her 4 parçada bir ACK bekler. */
    private fun sendFileToPeer(transport: P2PTransport, f: File, tid: String) {
        thread(isDaemon = true) {
            // The file is hashed in a first pass before the start message. The same hash is sent
            // again in file_send_end.
            val sha = ZFCrypto.sha256File(f)
            transport.sendCtrl(JSONObject().put("type", "file_send_start").put("tid", tid)
                .put("filename", f.name).put("dest_dir", "").put("size", f.length()).put("sha256", sha))
            val fis = FileInputStream(f); val buf = ByteArray(24 * 1024)
            var offset = 0L; var chunks = 0
            while (active) {
                val n = fis.read(buf); if (n <= 0) break
                val tb = tid.toByteArray(Charsets.UTF_8)
                // Builds the same chunk layout that the 0x05 receive branch parses.
                val payload = ByteBuffer.allocate(1 + tb.size + 8 + n).put(tb.size.toByte())
                    .putLong(offset).put(tb).put(buf, 0, n).array()
                // Registered before a group's first chunk goes out, so the ACKs of all four of its
                // chunks count it down, however fast they come.
                if (chunks % 4 == 0) txAcks[tid] = CountDownLatch(4)
                transport.sendPacket(0x05, payload)
                offset += n; chunks++
                if (chunks % 4 == 0) { // akış kontrolü: her 4 parçada bir ACK, 2 sn zaman aşımı
                    // The wait ends on the ACK of the group's fourth chunk or after the timeout,
                    // and sending continues either way.
                    txAcks[tid]?.await(2, TimeUnit.SECONDS)
                }
            }
            fis.close(); txAcks.remove(tid)
            transport.sendCtrl(JSONObject().put("type", "file_send_end").put("tid", tid).put("sha256", sha))
        }
    }

    private fun startForegroundCompat() {
        val chId = "zf_share"
        val nm = getSystemService(NotificationManager::class.java)!!
        nm.createNotificationChannel(NotificationChannel(chId, "LorreRa Ekran Paylaşımı", NotificationManager.IMPORTANCE_LOW))
        val notif = Notification.Builder(this, chId)
            .setContentTitle("LorreRa").setContentText("Ekran ve dosya paylaşımı aktif")
            .setSmallIcon(android.R.drawable.ic_menu_share).build()
        // The notification is shown under fixed id 101 on a low-importance channel.
        startForeground(101, notif)
    }

    /**
     * cleanup can run twice, from the receive thread and from onDestroy. Each release sits in its
     * own try, so one failure does not skip the rest.
     */
    private fun cleanup() {
        active = false
        rxFiles.values.forEach { try { it.first.close() } catch (e: Exception) {} }; rxFiles.clear()
        try { vDisplay?.release() } catch (e: Exception) {}; try { imageReader?.close() } catch (e: Exception) {}
        try { projection?.stop() } catch (e: Exception) {}; try { tr?.close() } catch (e: Exception) {}
    }

    override fun onDestroy() { cleanup(); super.onDestroy() }
}
