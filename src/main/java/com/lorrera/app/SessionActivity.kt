/*
 * The viewer's screen for the transport that StartConnectAction leaves in ZFSessionHolder: the
 * host's frames on a RemoteCanvasView with touch input, chat (and from it a conference), the
 * host's files both ways, hardware info, quality presets, sound both ways, disconnect, and the
 * in-session licence prompt (requirePro, onTextConfirmed).
 */
package com.lorrera.app

import android.Manifest
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Runs one viewer session over the transport read from ZFSessionHolder in onCreate. The daemon
 * thread ZF-ViewRx loops on recvPacket and sorts packets by type: frames go to the canvas, type 2
 * goes to onCtrl, type 3 goes to the speaker and type 5 goes to an open download. onCtrl runs on
 * that same thread and posts UI changes. Most control messages go out through sendCtrlAsync's
 * single-thread executor; uploads and the microphone send on their own threads. The running flag
 * stops both the receive loop and the 3-second ping.
 */
class SessionActivity : AppCompatActivity() {
    /**
     * When null, the first tr?.recvPacket() gives null, so the session ends at once with the
     * "ended" toast.
     */
    var tr: P2PTransport? = null
    /**
     * Built once by showChat and shown again afterwards, so the chat history stays.
     */
    var chatPopup: Dialog? = null
    var activeConf: ZFConferenceSession? = null
    val audio = AudioPlayer16k()
    /**
     * Each recorded buffer is sent as a type-4 packet on the recorder's own thread, bypassing
     * sendExec.
     */
    val micRec = AudioRecorder16k { tr?.sendPacket(4, it) }
    lateinit var micBtn: Button
    lateinit var spkBtn: Button
    lateinit var canvas: RemoteCanvasView
    private lateinit var status: TextView
    /**
     * One log view outlives the popup, so messages that arrive while chat is closed are kept.
     */
    private val chatLog by lazy { TextView(this).apply { setPadding(8, 8, 8, 8) } }
    /**
     * One thread, so control messages leave in the order they were queued and never on the UI
     * thread.
     */
    private val sendExec = Executors.newSingleThreadExecutor()
    private val ui = Handler(Looper.getMainLooper())
    /**
     * Volatile because the UI thread clears it while the receive thread reads it.
     */
    @Volatile private var running = true
    /**
     * False until a codec-0 frame arrives; only the receive thread touches it.
     */
    private var keyed = false
    /**
     * Base status text set on ctrl_accept; each pong shows it with the latency appended.
     */
    private var info = ""
    private var filesDlg: AlertDialog? = null
    private var filesList: LinearLayout? = null
    /**
     * "__ROOT__" marks the host's top level; an upload there sends an empty dest_dir.
     */
    private var filesPath = "__ROOT__"
    /**
     * Maps a transfer id to its open stream and target file. It is filled, written and emptied
     * only on the receive thread.
     */
    private val rxFiles = HashMap<String, Pair<FileOutputStream, File>>()
    /**
     * Concurrent because the upload thread creates and waits on latches while the receive thread
     * counts them down.
     */
    private val txAcks = ConcurrentHashMap<String, CountDownLatch>()
    private val ping = object : Runnable {
        override fun run() {
            if (!running) return
            // The time is sent as a double because the ctrl_pong handler reads it with optDouble.
            sendCtrlAsync(JSONObject().put("type", "ctrl_ping").put("t", System.currentTimeMillis().toDouble()))
            ui.postDelayed(this, 3000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tr = ZFSessionHolder.activeViewerTransport
        // Canvas events are turned into control messages and queued through sendCtrlAsync.
        canvas = RemoteCanvasView(this, { sendCtrlAsync(it) }, { rx, ry, b, dbl ->
            sendCtrlAsync(JSONObject().put("type", "mouse_click").put("x", rx).put("y", ry).put("button", b).put("double", dbl))
        })
        canvas.trackpadMode = ZFSessionHolder.defaultTrackpadMode
        canvas.onNeedKeyframe = { sendCtrlAsync(JSONObject().put("type", "ctrl_keyframe")) }
        status = TextView(this).apply {
            text = "Bağlanıyor…"; setTextColor(Color.WHITE); setBackgroundColor(Color.parseColor("#AA071734")); setPadding(16, 8, 16, 8)
        }
        val bar = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        // Each button is added to the bar as it is made, so call order is bar order.
        fun btn(label: String, onClick: (Button) -> Unit) = Button(this).apply {
            text = label; isAllCaps = false; setTextColor(Color.WHITE); background = pillBg("#1E293B", "#475569", 8f)
            setOnClickListener { onClick(this) }
            bar.addView(this)
        }
        btn(if (canvas.trackpadMode) "🖱 Touchpad: Açık" else "🖱 Touchpad: Kapalı") {
            canvas.trackpadMode = !canvas.trackpadMode; canvas.invalidate()
            it.text = if (canvas.trackpadMode) "🖱 Touchpad: Açık" else "🖱 Touchpad: Kapalı"
        }
        btn("Sağ Tık") { canvas.rightClickAtCursor() }
        btn("🔍 1:1") { canvas.resetZoom() }
        btn("💬 Sohbet") { showChat() }
        btn("📁 Dosyalar") { ShowFilesAction(this)() }
        btn("🖥 Donanım") { SendHwInfoRequestAction(this)() }
        btn("⚙ Kalite") { showQualityDialog() }
        spkBtn = btn("🔊 Ses") {
            if (audio.enabled) { audio.stop(); it.background = pillBg("#1E293B", "#475569", 8f) } else StartSpeakerAction(this)()
        }
        micBtn = btn("🎙 Mikrofon") {
            if (micRec.enabled) { micRec.stop(); it.background = pillBg("#1E293B", "#475569", 8f) } else StartMicrophoneAction(this)()
        }
        btn("✕ Bağlantıyı Kes") {
            // running is cleared first so the receive loop ends without the "ended" toast. The
            // disconnect message and the close share one executor, so the message is sent before
            // the transport closes.
            running = false
            sendCtrlAsync(JSONObject().put("type", "ctrl_disconnect"))
            sendExec.execute { CloseTransportAction(this)() }
            FinishAction(this)()
        }
        setContentView(FrameLayout(this).apply {
            setBackgroundColor(Color.parseColor("#071734"))
            addView(canvas, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            addView(status, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP))
            addView(HorizontalScrollView(this@SessionActivity).apply { addView(bar) }, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM))
        })
        // The receiver starts only after the views exist, since incoming packets update them; the
        // first ping fires after 3 s.
        thread(isDaemon = true, name = "ZF-ViewRx") { receive() }
        ui.postDelayed(ping, 3000)
    }

    private fun receive() {
        while (running) {
            val pkt = tr?.recvPacket()
            if (pkt == null) {
                if (running) runOnUiThread { Toast.makeText(this, "Bağlantı sona erdi.", Toast.LENGTH_LONG).show(); finish() }
                break
            }
            val p = pkt.second
            when (pkt.first.toInt()) {
                1 -> {
                    // Header layout is fid(4), codec(1), x, y, w, h (2 bytes each), so the frame
                    // data starts at byte 13. fid is skipped. Only x and y are read, masked to
                    // unsigned, so a short of -1 becomes 65535.
                    val bb = ByteBuffer.wrap(p); bb.int; val codec = bb.get().toInt()
                    // A patch needs the picture it patches, so a delta before the first full frame only asks for one.
                    if (codec != 0 && !keyed) canvas.onNeedKeyframe?.invoke()
                    else { keyed = true; canvas.applyFrame(codec, bb.short.toInt() and 0xFFFF, bb.short.toInt() and 0xFFFF, p.copyOfRange(13, p.size)) }
                }
                // Malformed JSON skips just this packet.
                2 -> onCtrl(try { JSONObject(String(p, Charsets.UTF_8)) } catch (_: Exception) { continue })
                3 -> audio.feed(p)
                5 -> {
                    // [u8 tid length][u64 offset][tid][data], as ScreenShareService sends it.
                    val tlen = p[0].toInt() and 0xFF
                    // Bytes 1 to 8 hold the offset, which is skipped here; the id starts at byte 9
                    // and the data follows it.
                    val tid = String(p, 9, tlen, Charsets.UTF_8)
                    // Chunks for an unknown id are not written, but they are still acknowledged.
                    rxFiles[tid]?.first?.write(p, 9 + tlen, p.size - 9 - tlen)
                    sendCtrlAsync(JSONObject().put("type", "file_chunk_ack").put("tid", tid))
                }
            }
        }
    }

    private fun onCtrl(ev: JSONObject) {
        when (ev.optString("type")) {
            "ctrl_waiting_approval" -> runOnUiThread { status.text = "⏳ Karşı tarafın onayı bekleniyor…" }
            "ctrl_accept" -> runOnUiThread {
                // For example "Host · SAS 1234 · udp · Yalnız izleme" when perm is not "full".
                info = "${ev.optString("host_name")} · SAS ${ev.optString("sas_code")} · ${ev.optString("transport")}" +
                    if (ev.optString("perm") == "full") "" else " · Yalnız izleme"
                status.text = info
                canvas.inputEnabled = ev.optString("perm") == "full"
            }
            "ctrl_reject" -> {
                // Stopping the loop before finish avoids a second "ended" toast.
                running = false
                runOnUiThread { Toast.makeText(this, "Bağlantı reddedildi: ${ev.optString("reason")}", Toast.LENGTH_LONG).show(); finish() }
            }
            "ctrl_pong" -> runOnUiThread { status.text = "$info · ⏱ ${System.currentTimeMillis() - ev.optDouble("t", 0.0).toLong()} ms" }
            "ctrl_chat" -> runOnUiThread { appendChatMsg(ev.optString("from"), ev.optString("text"), false); showChat() }
            "hw_info_resp" -> runOnUiThread {
                val hw = ev.optJSONObject("info") ?: JSONObject()
                AlertDialog.Builder(this).setTitle("🖥 Donanım Bilgisi")
                    .setMessage(hw.keys().asSequence().joinToString("\n") { "$it: ${hw.get(it)}" })
                    .setPositiveButton("Tamam", null).show()
            }
            "file_list_resp" -> runOnUiThread { showFolder(ev.optJSONObject("data") ?: JSONObject()) }
            "file_send_start" -> {
                val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "LorreRa")
                // Only the last path part of the host-supplied name is kept; a missing name falls
                // back to "dosya".
                dir.mkdirs(); val f = File(dir, File(ev.optString("filename", "dosya")).name)
                try { rxFiles[ev.optString("tid")] = FileOutputStream(f) to f }
                catch (e: Exception) { runOnUiThread { Toast.makeText(this, "Dosya kaydedilemedi: ${f.name}", Toast.LENGTH_LONG).show() } }
            }
            "file_chunk_ack" -> txAcks[ev.optString("tid")]?.countDown()
            "file_send_end" -> {
                // An end message for an unknown id is ignored.
                val (out, f) = rxFiles.remove(ev.optString("tid")) ?: return
                out.close()
                // The hash is computed only after close, so it covers every byte written.
                val ok = ZFCrypto.sha256File(f) == ev.optString("sha256")
                runOnUiThread {
                    Toast.makeText(this, if (ok) "İndirildi: ${f.absolutePath}" else "İndirilen dosya bozuk (SHA-256 uyuşmadı): ${f.name}",
                        Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    fun requirePro(feature: String, cb: () -> Unit) {
        // Uses the shared manager when one exists; otherwise a new one is built for this check.
        val lm = ZFSessionHolder.licenseManager ?: ZFLicenseManager(this)
        if (lm.isTrialActive || lm.isPro) { cb(); return }
        val key = EditText(this).apply { hint = "Lisans anahtarı" }
        // EMAIL_FIELD_ID lets onTextConfirmed find this field through the dialog.
        val mail = EditText(this).apply { hint = "E-posta"; id = EMAIL_FIELD_ID }
        val l = SessionActivityClickListener(key, cb, lm, this) {}
        AlertDialog.Builder(this).setTitle("⭐ PRO Gerekli")
            .setMessage("“$feature” için deneme süresi bitti. PRO lisans anahtarınızı ve e-postanızı girin.")
            .setView(LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 8, 32, 0); addView(key); addView(mail) })
            .setPositiveButton("Etkinleştir", l).setNegativeButton("İptal", l).show()
    }

    /**
     * With no transport, the queued task sends nothing.
     */
    fun sendCtrlAsync(json: JSONObject) { sendExec.execute { tr?.sendCtrl(json) } }

    fun appendChatMsg(from: String, text: String, mine: Boolean) { chatLog.append("${if (mine) "➤ " else ""}$from: $text\n") }

    private fun showChat() {
        // Once built, the popup is only shown again, never rebuilt.
        chatPopup?.let { if (!it.isShowing) it.show(); return }
        val inp = EditText(this).apply { hint = "Mesaj yazın…" }
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(24, 8, 24, 0)
            // The chat area is 400 raw pixels tall, not dp.
            addView(ScrollView(this@SessionActivity).apply { addView(chatLog) }, LinearLayout.LayoutParams(MATCH_PARENT, 400))
            addView(inp)
            addView(Button(this@SessionActivity).apply { text = "Gönder"; setOnClickListener { SendChatAction(inp, this@SessionActivity)() } })
            addView(Button(this@SessionActivity).apply {
                text = "📹 Konferansa Geç"
                setOnClickListener {
                    // Opens the conference picker with this engine's peerId, and
                    // ConferenceEscalation handles the confirm.
                    ZFSessionHolder.engine?.let { eng -> showRichInvitePicker(this@SessionActivity, eng.peerId, onConfirm = ConferenceEscalation(this@SessionActivity, eng)) }
                }
            })
        }
        chatPopup = AlertDialog.Builder(this).setTitle("💬 Sohbet").setView(box).setNegativeButton("Kapat", null).show()
    }

    fun showFilesDialog() {
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(24, 8, 24, 8) }
        // Kept so showFolder can fill this list when file_list_resp arrives later.
        filesList = list
        filesDlg = AlertDialog.Builder(this).setTitle("📁 Dosyalar").setView(ScrollView(this).apply { addView(list) })
            .setPositiveButton("⬆ Bu klasöre yükle") { _, _ ->
                @Suppress("DEPRECATION")
                startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), PICK_FILE)
            }
            .setNegativeButton("Kapat", null).show()
        listFolder("__ROOT__")
    }

    private fun listFolder(path: String) {
        // A fresh req_id goes with each request; responses are not matched against it here.
        sendCtrlAsync(JSONObject().put("type", "file_list_req").put("req_id", UUID.randomUUID().toString()).put("path", path))
    }

    private fun showFolder(data: JSONObject) {
        // Responses that arrive while no dialog is built are ignored.
        val list = filesList ?: return
        filesPath = data.optString("path", "__ROOT__")
        filesDlg?.setTitle("📁 " + if (filesPath == "__ROOT__") "Dosyalar" else filesPath)
        list.removeAllViews()
        fun row(label: String, onClick: () -> Unit) = list.addView(TextView(this).apply {
            text = label; textSize = 15f; setPadding(8, 16, 8, 16); setOnClickListener { onClick() }
        })
        if (data.optString("error").isNotEmpty()) list.addView(TextView(this).apply { text = data.optString("error") })
        if (filesPath != "__ROOT__") row("⬆ ..") { listFolder(data.optString("parent", "__ROOT__")) }
        // Without an entries array, only the error text and the parent row are shown.
        val entries = data.optJSONArray("entries") ?: return
        for (i in 0 until entries.length()) {
            val e = entries.getJSONObject(i)
            if (e.optBoolean("is_dir")) row("📁 ${e.optString("name")}") { listFolder(e.optString("path")) }
            else row("📄 ${e.optString("name")} (${e.optLong("size") / 1024} KB)") {
                // The pulled file comes back through file_send_start, type-5 chunks and
                // file_send_end under this 8-character tid.
                sendCtrlAsync(JSONObject().put("type", "file_pull_req").put("tid", UUID.randomUUID().toString().take(8)).put("remote_path", e.optString("path")))
                Toast.makeText(this, "İndiriliyor: ${e.optString("name")}", Toast.LENGTH_SHORT).show()
                filesDlg?.let { DismissDialogAction(it)() }
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // The root sentinel becomes an empty destination folder.
        if (requestCode == PICK_FILE && resultCode == RESULT_OK && uri != null) upload(uri, if (filesPath == "__ROOT__") "" else filesPath)
    }

    /** Sends a local file to the host's folder as ScreenShareService.sendFileToPeer sends one. */
    private fun upload(uri: Uri, destDir: String) {
        // Uses the provider's display name, then the URI's last path part, then "dosya".
        val name = contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: uri.lastPathSegment ?: "dosya"
        thread(isDaemon = true) {
            val t = tr ?: return@thread
            // The whole file is read into memory before any packet is sent.
            val bytes = contentResolver.openInputStream(uri)!!.use { it.readBytes() }
            val tid = UUID.randomUUID().toString().take(8); val tb = tid.toByteArray(Charsets.UTF_8)
            val sha = ZFCrypto.sha256Bytes(bytes)
            t.sendCtrl(JSONObject().put("type", "file_send_start").put("tid", tid).put("filename", File(name).name)
                .put("dest_dir", destDir).put("size", bytes.size).put("sha256", sha))
            var offset = 0; var chunks = 0
            while (offset < bytes.size) {
                // Chunks are at most 24 KB. For example, 100000 bytes go as four 24576-byte chunks
                // and one of 1696.
                val n = minOf(24 * 1024, bytes.size - offset)
                // A fresh 4-count latch starts each group of four chunks. After every fourth chunk
                // the sender waits up to 2 s for four acks, then continues anyway. A last group
                // shorter than four is not waited on.
                if (chunks % 4 == 0) txAcks[tid] = CountDownLatch(4)
                t.sendPacket(5, ByteBuffer.allocate(1 + tb.size + 8 + n).put(tb.size.toByte()).putLong(offset.toLong()).put(tb)
                    .put(bytes, offset, n).array())
                offset += n; chunks++
                if (chunks % 4 == 0) txAcks[tid]?.await(2, TimeUnit.SECONDS)
            }
            // The latch is dropped before the end message so later acks find nothing to count.
            txAcks.remove(tid)
            t.sendCtrl(JSONObject().put("type", "file_send_end").put("tid", tid).put("sha256", sha))
            runOnUiThread { Toast.makeText(this, "Gönderildi: ${File(name).name}", Toast.LENGTH_SHORT).show() }
        }
    }

    private fun showQualityDialog() {
        // Each row is fps, JPEG quality and scale percent, in the same order as labels.
        val presets = arrayOf(intArrayOf(8, 35, 50), intArrayOf(15, 55, 75), intArrayOf(24, 75, 100))
        val labels = arrayOf("Düşük (8 fps, kalite 35, ölçek %50)", "Dengeli (15 fps, kalite 55, ölçek %75)", "Yüksek (24 fps, kalite 75, ölçek %100)")
        AlertDialog.Builder(this).setTitle("⚙ Yayın Kalitesi")
            .setItems(labels) { _, w -> ApplyQualityAction(this, presets[w], labels, w)() }.show()
    }

    fun ensureAudioCamPermissions() {
        val missing = arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
            .filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        // Request code 7; this activity does not handle the result.
        if (missing.isNotEmpty()) ActivityCompat.requestPermissions(this, missing.toTypedArray(), 7)
    }

    fun pillBg(fill: String, stroke: String, radius: Float): Drawable = GradientDrawable().apply {
        val d = resources.displayMetrics.density
        // Stroke and radius are in dp; for example, at density 3 the stroke is 4 px and an 8
        // radius is 24 px.
        setColor(Color.parseColor(fill)); setStroke((1.5f * d).toInt(), Color.parseColor(stroke)); cornerRadius = radius * d
    }

    override fun onDestroy() {
        // Clearing running stops the receive loop and any ping that is already posted.
        running = false
        ui.removeCallbacks(ping)
        micRec.stop(); audio.stop(); activeConf?.stop()
        // The transport is closed only when the activity is finishing; otherwise it is left open.
        if (isFinishing) sendExec.execute { CloseTransportAction(this)() }
        super.onDestroy()
    }

    companion object {
        const val EMAIL_FIELD_ID = 301
        const val PICK_FILE = 41
    }
}

/**
 * Dialog listener for the in-session licence prompt. Positive reads the email through
 * EMAIL_FIELD_ID and runs RequireProAction on a daemon thread; any other button calls onCancel.
 */
fun onTextConfirmed(text: EditText, onOk: () -> Unit, manager: ZFLicenseManager, activity: SessionActivity, onCancel: () -> Unit,
                    dialog: DialogInterface, which: Int) {
    if (which == DialogInterface.BUTTON_POSITIVE) {
        val mail = (dialog as Dialog).findViewById<EditText>(SessionActivity.EMAIL_FIELD_ID)!!.text.toString()
        thread(isDaemon = true) { RequireProAction(manager, text.text.toString(), mail, activity, onOk)() }
    } else onCancel()
}
