/*
 * Drives MainActivity under Robolectric against its own engine, reached through
 * ZFSessionHolder.engine, and against extra engines started by peer(). Views and dialogs are found
 * by walking the decor view tree and matching text, hints or switch labels. Every dialog button
 * click is followed by idling the main looper, so work the click posts has run before the next
 * assertion. Incoming sessions come from a viewer engine that dials the activity's engine by
 * address; the tests then answer the consent dialog and check the control packets sent back and
 * the activities or services started. tearDown stops every engine and clears the holder fields, so
 * each test starts with no engine or pending host state.
 */
package com.lorrera.app

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Lazy: the first access builds, creates and resumes the activity. Tests that write `act;`
     * first use this so the activity's engine exists before anything dials it.
     */
    private val act by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    /**
     * Throws if the activity has not created an engine.
     */
    private val eng get() = ZFSessionHolder.engine!!
    private val others = ArrayList<AndroidPeerEngine>()

    @After fun tearDown() {
        act.activeConference?.stop()
        (others + listOfNotNull(ZFSessionHolder.engine)).forEach { it.stop() }
        ZFSessionHolder.engine = null; ZFSessionHolder.pendingHostTransport = null; ZFSessionHolder.defaultTrackpadMode = false
    }

    private fun peer(id: String, onInvite: ((JSONObject) -> Unit)? = null) =
        AndroidPeerEngine(RuntimeEnvironment.getApplication(), id, "Misafir $id", { _, _, _ -> }, {}, onInvite).also { others += it; it.start() }
    /**
     * Returns the view followed by all its descendants, depth first.
     */
    private fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
    /**
     * Returns the first matching view of type T; first() throws if none matches.
     */
    private inline fun <reified T : View> view(crossinline p: (T) -> Boolean) = all(act.window.decorView).filterIsInstance<T>().first { p(it) }
    private fun button(label: String) = view<Button> { it.text.startsWith(label) }
    /**
     * Polls for up to 20000 for the latest dialog that is an AlertDialog, is showing and satisfies
     * cond. d is assigned inside the poll, so the dialog returned is the one that matched.
     */
    private fun dialog(cond: (AlertDialog) -> Boolean = { true }): AlertDialog {
        var d: AlertDialog? = null
        assertTrue("no dialog", waitUntil(20000) { d = ShadowDialog.getLatestDialog() as? AlertDialog; d?.isShowing == true && cond(d!!) })
        return d!!
    }
    /**
     * If the dialog has no message view, this yields the text "null", because toString on a null
     * reference gives that string.
     */
    private fun message(d: AlertDialog) = d.findViewById<TextView>(android.R.id.message)?.text.toString()
    private fun click(d: AlertDialog, which: Int) { d.getButton(which).performClick(); shadowOf(android.os.Looper.getMainLooper()).idle() }
    /**
     * Moves trial_start 31 days back: 31 × 24 × 3600 × 1000 = 2,678,400,000 ms, which exceeds Int
     * range, hence the 31L. commit() writes synchronously before the next check.
     */
    private fun endTrial() = act.getSharedPreferences("zf_license", Context.MODE_PRIVATE).edit()
        .putLong("trial_start", System.currentTimeMillis() - 31L * 24 * 3600 * 1000).commit()
    /**
     * Skips non-control packets and blocks until a control packet arrives; a closed transport
     * makes recvPacket null and the !! throws.
     */
    private fun ctrl(tr: P2PTransport): JSONObject { while (true) { val p = tr.recvPacket()!!; if (p.first == 2.toByte()) return JSONObject(String(p.second)) } }
    /** A viewer engine dials this activity's engine by its address, as a user on another device would. */
    private fun incoming(): P2PTransport {
        // A second engine with a fixed ID dials the activity's TCP port. Its first control packet
        // must be ctrl_waiting_approval, meaning the consent dialog is now pending.
        val tr = peer("222333444").dial("10.77.0.1:${eng.tcpPort}", "Ayşe") {}.first!!
        assertEquals("ctrl_waiting_approval", ctrl(tr).getString("type"))
        return tr
    }

    @Test fun startShowsIdAndNameAndRunsEngine() {
        val (id, name) = ZFCrypto.getOrCreateIdentity(act)
        assertTrue(view<TextView> { it.text.contains(ZFCrypto.formatId(id)) }.text.contains(name))
        assertEquals(id, eng.peerId)
        // Waits until some TextView's text begins with the green status mark.
        assertTrue(waitUntil(20000) { all(act.window.decorView).any { (it as? TextView)?.text?.startsWith("🟢") == true } })
        // The incoming-connections switch turns listening off in the engine; the touchpad switch
        // sets the holder's default trackpad mode.
        view<Switch> { it.text.startsWith("Gelen") }.performClick(); assertFalse(eng.listenEnabled)
        view<Switch> { it.text.contains("touchpad") }.performClick(); assertTrue(ZFSessionHolder.defaultTrackpadMode)
    }

    @Test fun nameChangeLandsInHeaderAndEngine() {
        // The positive button saves the new name to both the engine and the header. The negative
        // button discards the second edit, so the stored identity still holds the first name.
        button("✏").performClick()
        var d = dialog(); d.findViewById<EditText>(MainActivity.NAME_FIELD_ID)!!.setText("Salon PC")
        click(d, DialogInterface.BUTTON_POSITIVE)
        assertEquals("Salon PC", eng.displayName)
        assertTrue(view<TextView> { it.text.contains("👤 Salon PC") }.isShown)
        button("✏").performClick()
        d = dialog(); d.findViewById<EditText>(MainActivity.NAME_FIELD_ID)!!.setText("Başka")
        click(d, DialogInterface.BUTTON_NEGATIVE)
        assertEquals("Salon PC", ZFCrypto.getOrCreateIdentity(act).second)
    }

    @Test fun connectByIpOpensSessionAndRecordsRecent() {
        val host = peer("555666777")
        assertTrue(waitUntil { host.tcpPort > 0 })
        val target = "10.77.0.1:${host.tcpPort}"
        view<EditText> { it.hint?.startsWith("9 haneli") == true }.setText(target)
        button("🔗").performClick()
        // Connecting by address must start SessionActivity; the started intent is consumed here so
        // the next check sees only later starts.
        assertTrue(waitUntil(15000) { shadowOf(act).peekNextStartedActivity() != null })
        assertEquals(SessionActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
        ZFSessionHolder.activeViewerTransport!!.close()
        // Reads the recent list from zf_recent/items_v2; index 0 is the only entry after one
        // connect. It records the dialled target and the transport kind used.
        val e = JSONArray(act.getSharedPreferences("zf_recent", Context.MODE_PRIVATE).getString("items_v2", "[]")).getJSONObject(0)
        assertEquals(target, e.getString("id")); assertEquals("Doğrudan TCP P2P", e.getString("via"))
        // Clicking the recent row must reconnect and start SessionActivity again.
        view<TextView> { it.text.startsWith("🖥") && it.text.contains(target) }.performClick()
        assertTrue(waitUntil(15000) { shadowOf(act).peekNextStartedActivity() != null })
        assertEquals(SessionActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
        ZFSessionHolder.activeViewerTransport!!.close()

        view<EditText> { it.hint?.startsWith("9 haneli") == true }.setText("12345")
        button("🔗").performClick()
        // An invalid ID produces both an error dialog and the same text, prefixed with ✕, in the
        // connect status line.
        assertEquals("Geçerli 9 haneli ID veya IP adresi girin.", message(dialog { message(it).startsWith("Geçerli") }))
        assertEquals("✕ Geçerli 9 haneli ID veya IP adresi girin.", act.connectStatus.text.toString())
    }

    @Test fun fullControlWithConsentStartsScreenShare() {
        act; val tr = incoming()
        val d = dialog { message(it).startsWith("Ayşe") }
        click(d, DialogInterface.BUTTON_POSITIVE)
        // Accepting with full control asks for screen capture with REQ_SCREEN_CAPTURE.
        val req = shadowOf(act).nextStartedActivityForResult
        assertEquals(MainActivity.REQ_SCREEN_CAPTURE, req.requestCode)
        // The OK result must be forwarded to ScreenShareService as result_code and result_data,
        // with the permission and the viewer's name left in ZFSessionHolder.
        shadowOf(act).receiveResult(req.intent, Activity.RESULT_OK, Intent().putExtra("token", 1))
        val svc = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(ScreenShareService::class.java.name, svc.component!!.className)
        assertEquals(Activity.RESULT_OK, svc.getIntExtra("result_code", 0))
        assertNotNull(svc.getParcelableExtra<Intent>("result_data"))
        assertEquals("full", ZFSessionHolder.pendingHostPerm); assertEquals("Ayşe", ZFSessionHolder.pendingHostViewerName)
        tr.close()
    }

    @Test fun refusalsReachTheViewerWithTheirReasons() {
        act; var tr = incoming()
        // The negative button sends the viewer a control packet whose reason is checked below.
        click(dialog { message(it).startsWith("Ayşe") }, DialogInterface.BUTTON_NEGATIVE)
        assertEquals("Bağlantı isteği reddedildi.", ctrl(tr).getString("reason"))
        tr = incoming()
        // The neutral button grants view-only access; cancelling the capture request then sends
        // its own refusal reason.
        click(dialog { message(it).startsWith("Ayşe") }, DialogInterface.BUTTON_NEUTRAL)
        assertEquals("view", ZFSessionHolder.pendingHostPerm)
        val req = shadowOf(act).nextStartedActivityForResult
        shadowOf(act).receiveResult(req.intent, Activity.RESULT_CANCELED, null)
        assertEquals("Ekran paylaşım izni verilmedi.", ctrl(tr).getString("reason"))
        endTrial()
        // After the trial has ended, a new viewer's first control packet is ctrl_reject with the
        // trial reason, and no consent dialog is involved.
        tr = peer("333444555").dial("10.77.0.1:${eng.tcpPort}", "Ayşe") {}.first!!
        val rej = ctrl(tr)
        assertEquals("ctrl_reject", rej.getString("type"))
        assertEquals("Karşı cihazın 1 aylık ücretsiz deneme süresi doldu.", rej.getString("reason"))
    }

    @Test fun licenceGateAndActivationThroughTheServer() {
        var ran = 0
        // During the trial, requirePro runs the block at once.
        act.requirePro("Konferans") { ran++ }
        assertEquals(1, ran)
        endTrial(); act.refreshLicenseUi()
        assertTrue(view<TextView> { it.text.startsWith("⛔") }.isShown)
        act.requirePro("Konferans") { ran++ }
        // After the trial, requirePro instead shows the activation dialog, titled with the feature
        // name.
        val d = dialog { it.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text?.contains("Konferans") == true }
        // Fields are taken by order: the first EditText receives the key and the second the
        // e-mail.
        all(d.window!!.decorView).filterIsInstance<EditText>().let { it[0].setText("AAAA-BBBB-CCCC"); it[1].setText("ali@example.com") }
        click(d, DialogInterface.BUTTON_POSITIVE)
        // The key is refused with a message dialog, so the block does not run again and isPro
        // stays false.
        assertEquals("Lisans anahtarı geçersiz.", message(dialog { message(it).startsWith("Lisans anahtarı") }))
        assertEquals(1, ran); assertFalse(act.licenseMgr.isPro)
    }

    @Test fun conferenceFromThePickerAsksForMicAndCameraAndInvitesJoin() {
        act; val got = java.util.concurrent.CopyOnWriteArrayList<JSONObject>()
        val host = peer("777888999") { got.add(it) }
        // Both engines must report signalling ready before an invite can be sent.
        assertTrue(waitUntil(20000) { eng.signalingReady && host.signalingReady })
        button("📹").performClick()
        val picker = dialog()
        // The ID is typed with spaces; the invite still reaches 777888999.
        all(picker.window!!.decorView).filterIsInstance<EditText>().first().setText("777 888 999")
        click(picker, DialogInterface.BUTTON_POSITIVE)
        val started = act.activeConference!!
        val asked = shadowOf(act).lastRequestedPermission.requestedPermissions
        // Confirming the picker starts a conference and requests exactly the microphone and camera
        // permissions.
        assertEquals(setOf(android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.CAMERA), asked.toSet())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*asked)
        val mic = all(dialog().window!!.decorView).filterIsInstance<Button>().first { it.text.contains("Mikrofon") }
        mic.performClick()
        // After the permissions are granted, the conference dialog's microphone button toggles and
        // its label changes.
        assertEquals("🎙 Mikrofon Açık", mic.text)
        assertTrue(waitUntil(20000) { got.isNotEmpty() })
        // The peer's invite names the activity's engine as host and carries video mode.
        assertEquals(eng.peerId, got[0].getString("host_id")); assertEquals("video", got[0].getString("mode"))
        val (room, key) = ZFCrypto.createRoomCredentials()
        assertTrue(host.sendConferenceInvite(eng.peerId, room, key, "audio"))
        // The reverse invite, in audio mode, shows a dialog naming the sender's ID with spaces.
        val d = dialog { message(it).contains("777 888 999") }
        assertTrue(message(d).contains("sesli"))
        click(d, DialogInterface.BUTTON_POSITIVE)
        // Accepting must replace the conference the picker started with a new object.
        assertTrue(act.activeConference !== started)
    }
}
