/*
 * A multi-party conference on one MQTT room topic: invites, the conference window (participants,
 * microphone, add people, leave), microphone audio both ways and, in "video" mode, camera JPEG
 * frames both ways. Every room message is sealed under the room key and names its sender.
 */
package com.lorrera.app

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.graphics.YuvImage
import android.hardware.Camera
import android.util.Base64
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.io.ByteArrayOutputStream
import java.security.SecureRandom
import org.json.JSONObject

/**
 * Holds one participant's side of a conference and runs from show() to stop(). Nothing starts
 * until requirePro calls back. The running flag gates sending frames, handling messages and the UI
 * handlers.
 */
class ZFConferenceSession(
    private val activity: Activity,
    private val engine: AndroidPeerEngine,
    private val roomId: String,
    private val roomKey: String,
    private val myName: String,
    private val broker: String,
    private val mode: String,
    private val requirePro: (String, () -> Unit) -> Unit,
) {
    /**
     * Every participant given the same room id publishes and subscribes on this same topic.
     */
    private val topic = ZFCrypto.conferenceTopic(roomId)
    /**
     * One key opens what others sealed and seals what this participant sends.
     */
    private val key = ZFCrypto.decodeRoomKey(roomKey)
    private val rng = SecureRandom()
    // Other participants, id -> name, and their latest frame views; touched on the UI thread only.
    private val names = LinkedHashMap<String, String>()
    private val frames = HashMap<String, ImageView>()
    private val player = AudioPlayer16k()
    /**
     * Each recorded chunk becomes an "audio" message; send adds the sender id and seals it like
     * any other room message.
     */
    private val mic = AudioRecorder16k { send(JSONObject().put("t", "audio").put("d", b64(it))) }
    private var camera: Camera? = null
    private var lastFrame = 0L
    private var dialog: AlertDialog? = null
    private lateinit var list: LinearLayout
    /**
     * Volatile because the camera callback and the message handler read it off the thread that
     * sets it.
     */
    @Volatile private var running = false

    /**
     * Everything runs inside the gate callback, so a gate that never calls back leaves no
     * subscription and no dialog. running is set before subscribing so early messages pass the
     * running check. The hello goes out only after subscribing, so the answers it triggers can
     * arrive.
     */
    fun show(ids: List<String>) = requirePro("Çoklu Konferans") {
        invite(ids)
        running = true
        engine.subscribeTopic(topic, broker) { onMessage(it) }
        announce()
        player.start()
        val d = activity.resources.displayMetrics.density
        list = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding((16 * d).toInt(), (8 * d).toInt(), (16 * d).toInt(), 0) }
        val micBtn = Button(activity)
        val addBtn = Button(activity).apply {
            text = "➕ Kişi Ekle"
            // Adding people only sends invites with this room's credentials; they appear in the
            // list once their hello arrives.
            setOnClickListener { showRichInvitePicker(activity, engine.peerId, addingToExisting = true) { t, _ -> invite(t) } }
        }
        micBtn.setOnClickListener { if (mic.enabled) mic.stop() else startMic(); micBtn.text = micLabel() }
        // The permission request does not wait for an answer; if mic.start reports an error,
        // startMic shows it as a toast.
        ensurePermissions()
        startMic(); micBtn.text = micLabel()
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(list)
            addView(LinearLayout(activity).apply { addView(micBtn); addView(addBtn) })
        }
        // Rendered before the dialog opens, so the window starts with this participant's own row.
        render()
        dialog = AlertDialog.Builder(activity)
            .setTitle((if (mode == "video") "📹 " else "🎙 ") + "Konferans $roomId")
            .setView(root)
            .setCancelable(false)
            .setNegativeButton("📴 Ayrıl") { _, _ -> stop() }
            .show()
        if (mode == "video") startCamera()
    }

    /**
     * The running check makes a second call do nothing. The leave is sent before the topic is
     * dropped, and send does not check running, so it still goes out.
     */
    fun stop() {
        if (!running) return
        running = false
        send(JSONObject().put("t", "leave"))
        mic.stop()
        // Clearing the callback first stops frames being sent while the camera shuts down.
        camera?.apply { setPreviewCallback(null); stopPreview(); release() }
        camera = null
        player.stop()
        engine.unsubscribeTopic(topic)
        dialog?.dismiss()
    }

    private fun invite(ids: List<String>) {
        for (id in ids) engine.sendConferenceInvite(id, roomId, roomKey, mode, broker)
    }

    private fun announce() = send(JSONObject().put("t", "hello").put("name", myName))

    private fun micLabel() = if (mic.enabled) "🎙 Mikrofon Açık" else "🔇 Mikrofon Kapalı"

    // Asks for the microphone, and the camera in video mode, as SessionActivity.ensureAudioCamPermissions does.
    private fun ensurePermissions() {
        // takeIf yields null outside video mode, and listOfNotNull drops it, so only the
        // microphone is asked for.
        val missing = listOfNotNull(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA.takeIf { mode == "video" })
            .filter { ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) ActivityCompat.requestPermissions(activity, missing.toTypedArray(), 7)
    }

    private fun startMic() {
        val e = mic.start(activity)
        if (e != null) Toast.makeText(activity, e, Toast.LENGTH_LONG).show()
    }

    private fun startCamera() {
        try {
            val cam = Camera.open()
            val size = cam.parameters.previewSize
            // An offscreen texture lets the preview run, and its callback fire, without a visible
            // view.
            cam.setPreviewTexture(SurfaceTexture(10))
            // Frames are sent a few times a second: every 300 ms at most.
            cam.setPreviewCallback { data, _ ->
                val now = System.currentTimeMillis()
                // lastFrame starts at 0, so the first frame goes at once. With callbacks at 0,
                // 100, 200 and 300 ms, only those at 0 and 300 are sent.
                if (running && now - lastFrame >= 300) {
                    lastFrame = now
                    val out = ByteArrayOutputStream()
                    YuvImage(data, ImageFormat.NV21, size.width, size.height, null)
                        .compressToJpeg(Rect(0, 0, size.width, size.height), 50, out)
                    send(JSONObject().put("t", "video").put("d", b64(out.toByteArray())))
                }
            }
            cam.startPreview()
            camera = cam
        } catch (e: Exception) {
            Toast.makeText(activity, "Kamera açılamadı: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    private fun b64(b: ByteArray) = Base64.encodeToString(b, Base64.NO_WRAP)

    // Wire format: a fresh 12-byte nonce, then the JSON sealed under the room key with the room id
    // as associated data.
    private fun send(msg: JSONObject) {
        msg.put("id", engine.peerId)
        val nonce = ByteArray(12).also { rng.nextBytes(it) }
        // With the room id as associated data, a message sealed for another room id does not open,
        // even under the same key.
        val ct = ZFCrypto.aeadEncrypt(key, nonce, msg.toString().toByteArray(), roomId.toByteArray())
        engine.publishTopic(topic, nonce + ct, broker)
    }

    private fun onMessage(blob: ByteArray) {
        // The first 12 bytes are the nonce that send put in front. A null result, from a wrong
        // key, changed bytes or another room id, drops the message silently.
        val pt = ZFCrypto.aeadDecrypt(key, blob.copyOfRange(0, 12), blob.copyOfRange(12, blob.size), roomId.toByteArray()) ?: return
        val m = JSONObject(String(pt))
        val from = m.optString("id")
        // The broker hands back this participant's own messages, and these are ignored. After
        // stop, everything is dropped.
        if (from == engine.peerId || !running) return
        when (m.optString("t")) {
            "audio" -> player.feed(Base64.decode(m.getString("d"), Base64.NO_WRAP))
            "video" -> {
                val raw = Base64.decode(m.getString("d"), Base64.NO_WRAP)
                val bmp = BitmapFactory.decodeByteArray(raw, 0, raw.size) ?: return
                // A sender with no row yet, because its hello has not been seen, has no view here,
                // so its frame is discarded.
                activity.runOnUiThread { frames[from]?.setImageBitmap(bmp) }
            }
            // A newcomer is answered once with this participant's own announcement; the same
            // message arriving again through another broker finds it already listed.
            "hello" -> activity.runOnUiThread {
                // running is checked again because the posted block may run after stop. put
                // returns null only for an id not yet listed.
                if (running && names.put(from, m.optString("name")) == null) { announce(); render() }
            }
            "leave" -> activity.runOnUiThread { if (names.remove(from) != null) render() }
        }
    }

    /**
     * The whole list and the frames map are rebuilt, so every shown image goes blank until that
     * participant's next frame arrives.
     */
    private fun render() {
        list.removeAllViews()
        frames.clear()
        list.addView(TextView(activity).apply { text = "👤 $myName (${ZFCrypto.formatId(engine.peerId)}) · Siz" })
        for ((id, name) in names) {
            val row = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
            if (mode == "video") {
                val img = ImageView(activity)
                frames[id] = img
                // The size is in pixels, not scaled by density as the padding is.
                row.addView(img, LinearLayout.LayoutParams(240, 180))
            }
            row.addView(TextView(activity).apply { text = "👤 $name (${ZFCrypto.formatId(id)})" })
            list.addView(row)
        }
    }
}
