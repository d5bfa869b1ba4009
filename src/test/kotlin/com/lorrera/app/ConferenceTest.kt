/*
 * Conference sessions between real engines over the test network's MQTT broker: invite, joining,
 * late joiners, audio, video frames, foreign-key messages and leaving.
 */
package com.lorrera.app

import android.Manifest
import android.hardware.Camera
import android.media.AudioRecord
import android.media.AudioTrack
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

/**
 * An empty activity that only hosts the conference dialogs.
 */
class ConfTestActivity : AppCompatActivity()

@RunWith(RobolectricTestRunner::class)
class ConferenceTest {
    private val engines = ArrayList<AndroidPeerEngine>()
    /**
     * Filled by the invite callback of every engine made by engine(), so invites to any engine end
     * up here.
     */
    private val invites = CopyOnWriteArrayList<JSONObject>()
    private val records = CopyOnWriteArrayList<AudioRecord>()
    private val heard = CopyOnWriteArrayList<AudioTrack>()
    /**
     * getAndSet(false) lets exactly one read across all recorders return the chunk of 7s after
     * speak is set.
     */
    private val speak = AtomicBoolean(false)

    @Before fun setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        // Every recorder yields silence (0 bytes) every 40 ms; one chunk of 7s once speak is set.
        ShadowAudioRecord.setSourceProvider { rec ->
            if (rec !in records) records.add(rec)
            // The provider is asked once per recorder, so records keeps each recorder once, in
            // order of creation.
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInByteArray(b: ByteArray, off: Int, n: Int, blocking: Boolean): Int {
                    Thread.sleep(40)
                    if (!speak.getAndSet(false)) return 0
                    b.fill(7, off, off + n); return n
                }
            }
        }
        // Only a buffer made wholly of 7s counts, so silence is never heard. Each track is added
        // at most once.
        ShadowAudioTrack.addAudioDataListener { t, d, _ -> if (d.isNotEmpty() && d.all { it == 7.toByte() } && t !in heard) heard.add(t) }
    }

    /**
     * Stops every engine made by engine() or up(); the engine in showWaitsForProGate is not added
     * to this list.
     */
    @After fun tearDown() { engines.forEach { it.stop() } }

    /**
     * Makes an engine named "E" plus its id, with call callbacks that do nothing and its invites
     * collected. It is started at once.
     */
    private fun engine(id: String) = AndroidPeerEngine(RuntimeEnvironment.getApplication(), id, "E$id", { _, _, _ -> }, {}) { invites.add(it) }
        .also { it.start(); engines.add(it) }

    /**
     * The PRO gate here calls straight through, so show() runs at once.
     */
    private fun session(e: AndroidPeerEngine, name: String, room: Pair<String, String>, mode: String, broker: String) =
        ZFConferenceSession(Robolectric.buildActivity(ConfTestActivity::class.java).setup().get(), e, room.first, room.second,
            name, broker, mode) { _, cb -> cb() }

    private fun text(v: View): String = when (v) {
        is TextView -> v.text.toString()
        is ViewGroup -> (0 until v.childCount).joinToString("\n") { text(v.getChildAt(it)) }
        else -> ""
    }
    /**
     * Reads the session's private dialog field and returns all the text in its window.
     */
    private fun window(s: ZFConferenceSession) = text(ReflectionHelpers.getField<AlertDialog>(s, "dialog").window!!.decorView)
    private fun lists(s: ZFConferenceSession, vararg names: String) = names.all { window(s).contains(it) }

    private fun up(n: Int): List<AndroidPeerEngine> {
        // For n = 3 the ids are 112345671, 212345672 and 312345673: nine digits, with the index
        // first and last.
        val es = (1..n).map { engine("${it}1234567${it}") }
        assertTrue("broker", waitUntil { es.all { e -> e.mqtts.all { it.connected } } })
        return es
    }

    /**
     * The gate callback is stored, not called. Until it runs, show() must have subscribed to
     * nothing and opened no dialog.
     */
    @Test fun showWaitsForProGate() {
        val e = AndroidPeerEngine(RuntimeEnvironment.getApplication(), "123456789", "E", { _, _, _ -> }, {})
        var gate: (() -> Unit)? = null
        val s = ZFConferenceSession(Robolectric.buildActivity(ConfTestActivity::class.java).setup().get(), e, "ZFR-100000",
            ZFCrypto.createRoomCredentials().second, "Ayşe", "", "audio") { _, cb -> gate = cb }
        s.show(emptyList())
        assertTrue(e.customTopics.isEmpty() && ShadowDialog.getLatestDialog() == null)
        gate!!()
        assertTrue(e.customTopics.isNotEmpty() && ShadowDialog.getLatestDialog().isShowing)
        s.stop()
    }

    @Test fun inviteJoinLateJoinerAudioAndLeave() {
        val (a, b, c) = up(3)
        val room = ZFCrypto.createRoomCredentials()
        val sa = session(a, "Ayşe", room, "audio", a.primaryBroker)
        sa.show(listOf(b.peerId))
        assertTrue("invite", waitUntil { invites.isNotEmpty() })
        val inv = invites[0]
        assertEquals(room.first, inv.getString("room_id"))
        // Bora joins using only the room id, key, mode and broker that the invite carried.
        val sb = session(b, "Bora", inv.getString("room_id") to inv.getString("room_key"), inv.getString("mode"), inv.getString("broker"))
        sb.show(emptyList())
        assertTrue(waitUntil { lists(sa, "Bora (${ZFCrypto.formatId(b.peerId)})") && lists(sb, "Ayşe (${ZFCrypto.formatId(a.peerId)})") })
        val sc = session(c, "Cem", room, "audio", a.primaryBroker)
        sc.show(emptyList())
        // Cem's hello makes Ayşe and Bora each answer once, so all three end up listing one
        // another.
        assertTrue("late joiner", waitUntil { lists(sc, "Ayşe", "Bora") && lists(sa, "Cem") && lists(sb, "Cem") })
        // One chunk from one microphone is played by the two others only.
        speak.set(true)
        // The speaker ignores its own echoed message, so two tracks hear it. The second wait
        // checks that no third appears.
        assertTrue(waitUntil { heard.size == 2 })
        Thread.sleep(1000); assertEquals(2, heard.size)
        // Audio mode opens no camera.
        assertNull(ReflectionHelpers.getField<Camera?>(sa, "camera"))
        sa.stop()
        assertTrue("left", waitUntil { !lists(sb, "Ayşe") && !lists(sc, "Ayşe") })
        assertTrue(lists(sb, "Cem") && lists(sc, "Bora"))
        // records[0] is Ayşe's recorder, since her show() started the first microphone. After stop
        // it is expected to be uninitialized.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, records[0].state)
    }

    @Test fun videoFramesForeignKeyAndCameraRelease() {
        val (a, b) = up(2)
        val room = ZFCrypto.createRoomCredentials()
        val sa = session(a, "Ayşe", room, "video", a.primaryBroker)
        val sb = session(b, "Bora", room, "video", a.primaryBroker)
        sa.show(emptyList()); sb.show(emptyList())
        assertTrue(waitUntil { lists(sa, "Bora") && lists(sb, "Ayşe") })
        val cam = ReflectionHelpers.getField<Camera>(sa, "camera")
        // The buffer is the size of a 640×480 NV21 image: full luma plus half as much again for
        // chroma.
        shadowOf(cam).invokePreviewCallback(ByteArray(640 * 480 * 3 / 2))
        // Bora's view for Ayşe's frames, found by her peer id.
        val img = ReflectionHelpers.getField<HashMap<String, ImageView>>(sb, "frames")[a.peerId]!!
        assertTrue("frame", waitUntil { img.drawable != null })
        // A hello sealed under another key is dropped.
        val other = ZFCrypto.decodeRoomKey(ZFCrypto.createRoomCredentials().second)
        val nonce = ByteArray(12)
        // A hello for the right room and topic, but sealed under a different room key.
        val forged = JSONObject().put("t", "hello").put("id", "999999999").put("name", "Sahte").toString().toByteArray()
        b.publishTopic(ZFCrypto.conferenceTopic(room.first), nonce + ZFCrypto.aeadEncrypt(other, nonce, forged, room.first.toByteArray()))
        // Waits three seconds and expects the forged name never to be listed.
        assertFalse(waitUntil(3000) { lists(sa, "Sahte") })
        sa.stop()
        // stop() must have released the camera that show() opened for video mode.
        assertTrue(shadowOf(cam).isReleased)
        assertTrue(waitUntil { !lists(sb, "Ayşe") })
    }
}
