/*
 * SessionActivity (jobs 10-19) opened as StartConnectAction opens it, over a loopback transport
 * pair whose host end the test holds, or a real ScreenShareService on it for files and hardware info.
 */
package com.lorrera.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.random.Random
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * open() makes a loopback TCP pair and puts the viewer end into
 * ZFSessionHolder.activeViewerTransport before building the activity; host is the far end the test
 * reads and writes. NATIVE graphics mode makes JPEG decoding and drawing produce real pixels,
 * which centerPixel() depends on.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SessionActivityTest {
    private lateinit var host: TcpP2PTransport
    private lateinit var act: SessionActivity

    private fun open(service: Boolean = false) {
        val (h, v) = tcpPair(); host = h
        ZFSessionHolder.activeViewerTransport = v
        if (service) {
            // With service=true, a real ScreenShareService with full access takes the host end
            // before the activity starts, so file and hardware requests are answered by it rather
            // than by the test.
            ZFSessionHolder.pendingHostTransport = h; ZFSessionHolder.pendingHostPerm = "full"
            Robolectric.buildService(ScreenShareService::class.java,
                Intent().putExtra("result_code", -1).putExtra("result_data", Intent())).create().startCommand(0, 1)
        }
        act = Robolectric.buildActivity(SessionActivity::class.java).setup().get()
    }

    /**
     * Closes both ends and clears the license manager that
     * proPromptAfterTrialIsRefusedByLicenceServer sets.
     */
    @After fun close() { host.close(); act.tr?.close(); ZFSessionHolder.licenseManager = null }

    private fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
    /**
     * Uses the latest showing dialog if there is one, otherwise the activity window, so lookups
     * search whatever is on top.
     */
    private fun root(): View = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView ?: act.window.decorView
    /**
     * Waits until a TextView (buttons included) whose text starts with label appears, then clicks
     * the first such view.
     */
    private fun click(label: String) = assertTrue(waitUntil { views(root()).any { it is TextView && it.text.startsWith(label) } }).also {
        views(root()).first { it is TextView && it.text.startsWith(label) }.performClick()
    }
    /**
     * Discards host-side packets until a control packet of the wanted type arrives, so unrelated
     * messages such as keyframe requests do not disturb the check.
     */
    private fun ctrl(type: String): JSONObject {
        while (true) {
            val p = host.recvPacket()!!
            if (p.first == 2.toByte()) JSONObject(String(p.second)).let { if (it.optString("type") == type) return it }
        }
    }
    /**
     * Encodes a single-colour w × h bitmap as JPEG at quality 90.
     */
    private fun jpeg(w: Int, h: Int, color: Int) = ByteArrayOutputStream().also {
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()
    /**
     * Draws the canvas view into a bitmap of its size and samples the middle pixel.
     */
    private fun centerPixel(): Int {
        val c = act.canvas
        val b = Bitmap.createBitmap(c.width, c.height, Bitmap.Config.ARGB_8888); c.draw(Canvas(b))
        return b.getPixel(c.width / 2, c.height / 2)
    }

    @Test fun framesReachCanvasAndDeltasAskForKeyframe() {
        open()
        // The frames with 1 in the second argument are the ones this test expects to answer with
        // ctrl_keyframe: the first arrives before any other frame, and the third, at x 60, would
        // end at column 76, past the 64-pixel-wide red frame.
        host.sendFrame(0, 1, 0, 0, 16, 16, jpeg(16, 16, Color.BLUE))
        ctrl("ctrl_keyframe")
        host.sendFrame(1, 0, 0, 0, 64, 48, jpeg(64, 48, Color.RED))
        // The thresholds leave room for JPEG colour error while still telling red from blue.
        assertTrue(waitUntil { Color.red(centerPixel()) > 200 && Color.green(centerPixel()) < 60 })
        host.sendFrame(2, 1, 60, 0, 16, 16, jpeg(16, 16, Color.BLUE))
        ctrl("ctrl_keyframe")
    }

    @Test fun acceptSetsInputAndRejectCloses() {
        open()
        // A view-only accept shows the host name, SAS code and transport in the header and keeps
        // input disabled; a later full accept enables it.
        host.sendCtrl(JSONObject().put("type", "ctrl_accept").put("perm", "view").put("host_name", "Masa").put("sas_code", "4711").put("transport", "TCP"))
        assertTrue(waitUntil { views(root()).any { it is TextView && it.text.contains("Masa · SAS 4711 · TCP") } })
        assertFalse(act.canvas.inputEnabled)
        host.sendCtrl(JSONObject().put("type", "ctrl_accept").put("perm", "full"))
        assertTrue(waitUntil { act.canvas.inputEnabled })
        host.sendCtrl(JSONObject().put("type", "ctrl_reject").put("reason", "Kullanıcı reddetti"))
        // ctrl_reject finishes the activity and shows its reason in a toast.
        assertTrue(waitUntil { act.isFinishing })
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Kullanıcı reddetti"))
    }

    @Test fun endedTransportClosesWithMessage() {
        open()
        host.close()
        // Closing the host end alone must finish the activity with the connection-ended toast.
        assertTrue(waitUntil { act.isFinishing })
        assertEquals("Bağlantı sona erdi.", ShadowToast.getTextOfLatestToast())
    }

    @Test fun tapSendsMoveAndClickWithFractions() {
        open()
        host.sendCtrl(JSONObject().put("type", "ctrl_accept").put("perm", "full"))
        host.sendFrame(0, 0, 0, 0, 64, 48, jpeg(64, 48, Color.RED))
        assertTrue(waitUntil { act.canvas.inputEnabled && Color.red(centerPixel()) > 200 })
        // The 64x48 frame is scaled by s = min(width/64, height/48) and centred. The point chosen
        // is image pixel (16, 36), so the expected fractions are 16/64 = 0.25 and 36/48 = 0.75.
        val c = act.canvas; val s = minOf(c.width / 64f, c.height / 48f)
        val x = (c.width - 64 * s) / 2 + 16 * s; val y = (c.height - 48 * s) / 2 + 36 * s
        val t = SystemClock.uptimeMillis()
        c.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        c.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        // A down and an up 50 ms apart must produce mouse_move and then a single left mouse_click,
        // both at those fractions.
        val mv = ctrl("mouse_move"); val ck = ctrl("mouse_click")
        for (j in listOf(mv, ck)) { assertEquals(0.25, j.getDouble("x"), 0.01); assertEquals(0.75, j.getDouble("y"), 0.01) }
        assertEquals("left", ck.getString("button")); assertFalse(ck.getBoolean("double"))
    }

    @Test fun chatCrossesBothWays() {
        open()
        click("💬 Sohbet")
        views(root()).filterIsInstance<EditText>().first().setText("merhaba")
        click("Gönder")
        // Text typed in the chat popup is sent as ctrl_chat; a ctrl_chat from the host appears as
        // "from: text".
        assertEquals("merhaba", ctrl("ctrl_chat").getString("text"))
        host.sendCtrl(JSONObject().put("type", "ctrl_chat").put("from", "Ayşe").put("text", "selam"))
        assertTrue(waitUntil { views(root()).any { it is TextView && it.text.contains("Ayşe: selam") } })
    }

    @Test fun chatEscalatesToConference() {
        val app = RuntimeEnvironment.getApplication(); val got = java.util.concurrent.CopyOnWriteArrayList<JSONObject>()
        // Two real engines with fixed IDs; the one stored in ZFSessionHolder.engine is the engine
        // the session activity sends invites from.
        val me = AndroidPeerEngine(app, "111222333", "Ben", { _, _, _ -> }, {}).also { it.start(); ZFSessionHolder.engine = it }
        val peer = AndroidPeerEngine(app, "444555666", "O", { _, _, _ -> }, {}) { got.add(it) }.also { it.start() }
        try {
            assertTrue(waitUntil(20000) { me.signalingReady && peer.signalingReady })
            // Both engines must report signalling ready first. The conference button sits inside
            // the chat popup.
            open(); click("💬 Sohbet"); click("📹 Konferansa Geç")
            val picker = ShadowDialog.getLatestDialog() as AlertDialog
            views(picker.window!!.decorView).filterIsInstance<EditText>().first().setText("444 555 666")
            picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            assertTrue(waitUntil(20000) { got.isNotEmpty() })
            // The invite names the holder's engine as host, and switching to the conference closes
            // the chat popup.
            assertEquals(me.peerId, got[0].getString("host_id")); assertFalse(act.chatPopup!!.isShowing)
            act.activeConf!!.stop()
        } finally { me.stop(); peer.stop(); ZFSessionHolder.engine = null }
    }

    @Test fun filesListDownloadAndUpload() {
        val docs = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).apply { mkdirs() }
        val data = Random.nextBytes(110_000)
        File(docs, "rapor.bin").writeBytes(data)
        open(service = true)
        // Opening the shortcut folder and clicking the file downloads it into Downloads/LorreRa;
        // the toast reports the full path.
        click("📁 Dosyalar"); click("📁 Belgeler"); click("📄 rapor.bin")
        val got = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "LorreRa/rapor.bin")
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == "İndirildi: ${got.absolutePath}" })
        assertArrayEquals(data, got.readBytes())

        val up = File(act.cacheDir, "yukle.bin").apply { writeBytes(Random.nextBytes(130_000)) }
        // Goes to the parent folder and back into Documents by its directory name; the header must
        // then show a path ending in /Documents.
        click("📁 Dosyalar"); click("📁 Belgeler"); click("⬆ ..")
        click("📁 Documents")
        assertTrue(waitUntil { views(root()).any { it is TextView && it.text.startsWith("📁 /") && it.text.endsWith("/Documents") } })
        click("⬆ Bu klasöre yükle"); shadowOf(Looper.getMainLooper()).idle()
        // -1 is RESULT_OK; the picked file's URI is uploaded into the folder currently shown.
        shadowOf(act).receiveResult(shadowOf(act).nextStartedActivityForResult.intent, -1, Intent().setData(Uri.fromFile(up)))
        // Waits until the uploaded copy in Documents matches the source in both length and
        // content.
        assertTrue(waitUntil { File(docs, "yukle.bin").let { it.length() == up.length() && it.readBytes().contentEquals(up.readBytes()) } })
    }

    @Test fun corruptDownloadIsReported() {
        open()
        host.sendCtrl(JSONObject().put("type", "file_send_start").put("tid", "t1").put("filename", "x.bin"))
        // One chunk: tid length 2, eight zero bytes of offset, tid "t1", then 3 data bytes; the
        // viewer must ack it.
        host.sendPacket(5, byteArrayOf(2, 0, 0, 0, 0, 0, 0, 0, 0) + "t1".toByteArray() + byteArrayOf(1, 2, 3))
        assertEquals("t1", ctrl("file_chunk_ack").getString("tid"))
        // "00" cannot equal the SHA-256 of the received bytes, so the download must be reported as
        // corrupt.
        host.sendCtrl(JSONObject().put("type", "file_send_end").put("tid", "t1").put("sha256", "00"))
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast()?.contains("bozuk") == true })
    }

    @Test fun hardwareInfoFillsDialog() {
        open(service = true)
        click("🖥 Donanım")
        // The dialog's text comes from the real service's hardware reply.
        assertTrue(waitUntil { views(root()).any { it is TextView && it.text.contains("os: Android") } })
    }

    @Test fun qualityPresetSendsItsValues() {
        open()
        click("⚙ Kalite")
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 2, 2)
        val q = ctrl("ctrl_quality")
        assertEquals(listOf(24, 75, 100), listOf(q.getInt("fps"), q.getInt("quality"), q.getInt("scale")))
    }

    @Test fun speakerPlaysHostSound() {
        val heard = java.util.concurrent.CopyOnWriteArrayList<ByteArray>()
        // Records every buffer written to an AudioTrack, so the test can see the host's sound
        // being played.
        ShadowAudioTrack.addAudioDataListener { _, b, _ -> heard.add(b) }
        open()
        click("🔊 Ses")
        val pcm = Random.nextBytes(640)
        host.sendPacket(3, pcm)
        // Once sound is enabled, a type-3 packet's bytes must be played unchanged.
        assertTrue(waitUntil { heard.any { it.contentEquals(pcm) } })
    }

    @Test fun microphoneChunksLeaveAsType4() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Each read sleeps 20 ms and fills the buffer with 7s, so any microphone chunk that is
        // sent can be recognised.
        ShadowAudioRecord.setSourceProvider { object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(a: ByteArray, off: Int, n: Int, b: Boolean): Int { Thread.sleep(20); a.fill(7, off, off + n); return n }
        } }
        open()
        click("🎙 Mikrofon")
        var p = host.recvPacket()!!
        // Skips other packets until the first type-4 packet, which must hold only the recorded 7s.
        while (p.first != 4.toByte()) p = host.recvPacket()!!
        assertTrue(p.second.isNotEmpty() && p.second.all { it == 7.toByte() })
        click("🎙 Mikrofon")
        // A second click stops recording.
        assertFalse(act.micRec.enabled)
    }

    @Test fun disconnectSendsClosesAndFinishes() {
        open()
        click("✕ Bağlantıyı Kes")
        // Disconnecting first sends ctrl_disconnect, then closes the transport so the host end
        // reads null, and the activity finishes.
        ctrl("ctrl_disconnect")
        assertEquals(null, host.recvPacket())
        assertTrue(act.isFinishing)
    }

    @Test fun proPromptAfterTrialIsRefusedByLicenceServer() {
        val app = RuntimeEnvironment.getApplication()
        ZFSessionHolder.licenseManager = ZFLicenseManager(app)
        open()
        var ran = 0
        act.requirePro("Konferans") { ran++ }
        assertEquals(1, ran)
        app.getSharedPreferences("zf_license", Context.MODE_PRIVATE).edit()
            .putLong("trial_start", System.currentTimeMillis() - 31 * ZFLicenseManager.DAY_MS).commit()
        act.requirePro("Konferans") { ran++ }
        val dlg = ShadowDialog.getLatestDialog() as AlertDialog
        // The first field receives the key and the second the e-mail.
        views(dlg.window!!.decorView).filterIsInstance<EditText>().let { it[0].setText("ABCD-1234"); it[1].setText("a@b.co") }
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(waitUntil(20000) { ShadowToast.getTextOfLatestToast() != null })
        assertEquals("Lisans anahtarı geçersiz.", ShadowToast.getTextOfLatestToast())
        // The server's refusal appears as a toast, and the block has still run only once, during
        // the trial.
        assertEquals(1, ran)
    }
}
