/*
 * The app's start. Shows this device's ID and display name, creates and starts the shared engine
 * (kept in ZFSessionHolder) and shows its status line. From here the user connects to a peer by
 * IP[:port] or ID, reopens recent connections, answers incoming calls (approval dialog, screen
 * capture consent, then ScreenShareService), manages the licence and starts or joins conferences.
 * Views are built in code.
 */
package com.lorrera.app

import android.content.DialogInterface
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps one shared engine and a recent-connections list, and walks each incoming call through
 * several steps. If ZFSessionHolder already holds an engine it is reused, so recreating the
 * activity does not build a second one. onIncoming checks the licence and asks the user.
 * acceptIncoming parks the transport, viewer name and permission in ZFSessionHolder. Then
 * onActivityResult either starts ScreenShareService or rejects the transport. saveRecent and
 * reloadRecent share one JSON array, stored newest first under "items_v2" in the "zf_recent"
 * preferences.
 */
class MainActivity : AppCompatActivity() {
    /**
     * Public and set in onCreate; reading it before onCreate has run throws.
     */
    lateinit var connectStatus: TextView
    /**
     * Filled from the stored identity in onCreate and replaced by handleDialogConfirm; it is also
     * passed as this device's name to conferences joined by invite.
     */
    var displayName = ""
    /**
     * The conference joined from an invite; onConferenceInvite stops it before putting a new one
     * in its place.
     */
    var activeConference: ZFConferenceSession? = null
    lateinit var licenseMgr: ZFLicenseManager
    /**
     * Raw ID; every place that shows it passes it through ZFCrypto.formatId first.
     */
    private var myId = ""
    private lateinit var header: TextView
    private lateinit var engineStatus: TextView
    private lateinit var licenseText: TextView
    private lateinit var targetInput: EditText
    private lateinit var recentBox: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val (id, name) = ZFCrypto.getOrCreateIdentity(this)
        myId = id; displayName = name
        licenseMgr = ZFLicenseManager(this)
        ZFSessionHolder.licenseManager = licenseMgr
        // Only a newly built engine is stored and started; a reused one keeps running as it is.
        // The status callback goes through runOnUiThread because it touches a view.
        val eng = ZFSessionHolder.engine ?: AndroidPeerEngine(applicationContext, id, name, ::onIncoming,
            { st -> runOnUiThread { engineStatus.text = st } }, ::onConferenceInvite).also {
            ZFSessionHolder.engine = it
            it.start()
        }

        val d = resources.displayMetrics.density
        // Converts dp to pixels with the screen density, e.g. density 2.0 gives dp(16) = 32 px.
        fun dp(v: Int) = (v * d).toInt()
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(12), dp(16), dp(12)) }
        header = TextView(this).apply { textSize = 22f }
        refreshHeader(ZFCrypto.formatId(id))
        engineStatus = TextView(this).apply { text = "⏳ Başlatılıyor…" }
        val nameBtn = Button(this).apply { text = "✏ Görünen Adı Değiştir"; setOnClickListener { showNameDialog(eng) } }
        targetInput = EditText(this).apply { hint = "9 haneli ID veya IP[:port]"; inputType = InputType.TYPE_CLASS_TEXT }
        val connectBtn = Button(this).apply { text = "🔗 Bağlan"; setOnClickListener { connect(eng, targetInput.text.toString()) } }
        connectStatus = TextView(this)
        val listenSw = Switch(this).apply {
            // The switch shows and writes eng.listenEnabled directly, so the engine sees a change
            // at once.
            text = "Gelen bağlantılara izin ver"; isChecked = eng.listenEnabled
            setOnCheckedChangeListener { _, on -> eng.listenEnabled = on }
        }
        val trackpadSw = Switch(this).apply {
            // Stored in ZFSessionHolder, where SessionActivity reads it as the starting touchpad
            // mode.
            text = "Varsayılan olarak touchpad modu"; isChecked = ZFSessionHolder.defaultTrackpadMode
            setOnCheckedChangeListener { _, on -> ZFSessionHolder.defaultTrackpadMode = on }
        }
        licenseText = TextView(this).apply { setPadding(0, dp(12), 0, 0) }
        // A null callback means nothing runs after activation beyond LicenseActivationAction's own
        // work.
        val licenseBtn = Button(this).apply { text = "⭐ PRO Lisans Etkinleştir"; setOnClickListener { showActivationDialog("PRO Lisans", null) } }
        val confBtn = Button(this).apply {
            text = "📹 Çoklu Konferans Başlat"
            setOnClickListener { showRichInvitePicker(this@MainActivity, myId, onConfirm = ConferenceStartAction(this@MainActivity, eng)) }
        }
        recentBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // Views are added top to bottom in this list's order.
        for (v in listOf<View>(header, engineStatus, nameBtn, targetInput, connectBtn, connectStatus, listenSw, trackpadSw,
                licenseText, licenseBtn, confBtn, TextView(this).apply { text = "Son Bağlantılar"; setPadding(0, dp(12), 0, dp(4)) }, recentBox))
            root.addView(v)
        setContentView(ScrollView(this).apply { addView(root) })
        // Both calls run after the views exist, since they write into licenseText and recentBox.
        refreshLicenseUi()
        reloadRecent()
    }

    private fun refreshHeader(mid: String) { header.text = "🆔 $mid\n👤 $displayName" }

    private fun connect(eng: AndroidPeerEngine, target: String) {
        // A blank target is ignored; any other target is passed on trimmed.
        if (target.isBlank()) return
        connectStatus.text = "⏳ Bağlanılıyor…"
        // dial blocks for seconds of network I/O, so it runs off the UI thread.
        thread(isDaemon = true, block = StartConnectAction(eng, target.trim(), this))
    }

    private fun showNameDialog(eng: AndroidPeerEngine) {
        // NAME_FIELD_ID is how handleDialogConfirm finds this field again in the dialog.
        val input = EditText(this).apply { id = NAME_FIELD_ID; setText(displayName) }
        // One listener serves both buttons; it checks which button was pressed. It gets the
        // formatted ID for the header and the current name as a fallback.
        val l = MainActivityDialogClickListener(this, eng, "Kaydet", "İptal", ZFCrypto.formatId(myId), displayName)
        AlertDialog.Builder(this).setTitle("Görünen Ad").setView(input)
            .setPositiveButton("Kaydet", l).setNegativeButton("İptal", l).show()
    }

    fun saveRecent(target: String, kind: String) {
        val t = target.trim()
        val id = if (t.contains(".") || t.contains(":")) t else ZFCrypto.normalizeId(t)
        val sp = getSharedPreferences("zf_recent", MODE_PRIVATE)
        // Unreadable stored JSON is replaced by an empty list rather than failing.
        val old = try { JSONArray(sp.getString("items_v2", "[]")) } catch (_: Exception) { JSONArray() }
        val entry = JSONObject().put("id", id).put("via", kind)
            .put("time", SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(Date()))
        // The new entry goes first, so the list stays newest first.
        val out = JSONArray().put(entry)
        for (i in 0 until old.length()) {
            // Array items that are not JSON objects are dropped from the rewritten list.
            val o = old.optJSONObject(i) ?: continue
            // One entry per id: the earlier one gives up its place but keeps its stored name.
            if (o.optString("id") == id) { if (o.optString("name").isNotEmpty()) entry.put("name", o.optString("name")) } else out.put(o)
        }
        // apply() writes in the background; reloadRecent reads through the same preferences
        // object.
        sp.edit().putString("items_v2", out.toString()).apply()
    }

    fun reloadRecent() {
        // The list is rebuilt from scratch, so calling this twice does not duplicate rows.
        recentBox.removeAllViews()
        val arr = try { JSONArray(getSharedPreferences("zf_recent", MODE_PRIVATE).getString("items_v2", "[]")) } catch (_: Exception) { JSONArray() }
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val id = o.optString("id")
            // A stored name is shown with the formatted ID in brackets; without a name only the
            // formatted ID is shown.
            val title = o.optString("name").let { if (it.isNotEmpty()) "$it (${ZFCrypto.formatId(id)})" else ZFCrypto.formatId(id) }
            recentBox.addView(TextView(this).apply {
                text = "🖥 $title\n    ${o.optString("via")} · Son: ${o.optString("time")}"
                setPadding(0, 12, 0, 12)
                // Tapping a row fills the input and connects; if no engine exists yet, only the
                // input is filled.
                setOnClickListener { targetInput.setText(id); ZFSessionHolder.engine?.let { connect(it, id) } }
            })
        }
    }

    fun refreshLicenseUi() {
        val days = licenseMgr.trialDaysLeft
        licenseText.text = when {
            // A licence takes precedence over the trial count; a value of 0 days or fewer falls
            // through to the expired text.
            licenseMgr.isPro -> "⭐ PRO Lisans Aktif"
            days > 0 -> "🕒 Ücretsiz deneme: $days gün kaldı"
            else -> "⛔ Ücretsiz deneme süresi doldu — PRO lisans gerekli"
        }
    }

    /** Runs [cb] while the trial runs or a licence is active; otherwise only after activation succeeds. */
    fun requirePro(feature: String, cb: () -> Unit) {
        // When allowed, cb runs at once on the caller's thread; otherwise it waits for activation.
        if (licenseMgr.isPro || licenseMgr.isTrialActive) cb() else showActivationDialog(feature, cb)
    }

    private fun showActivationDialog(feature: String, onAct: (() -> Unit)?) {
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(40, 16, 40, 0) }
        val key = EditText(this).apply { hint = "Lisans anahtarı" }
        val mail = EditText(this).apply { hint = "E-posta"; inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS or InputType.TYPE_CLASS_TEXT }
        box.addView(key); box.addView(mail)
        AlertDialog.Builder(this).setTitle("⭐ $feature — PRO Lisans").setView(box)
            .setPositiveButton("Etkinleştir") { _, _ ->
                thread(isDaemon = true, block = LicenseActivationAction(this, key.text.toString(), mail.text.toString(), onAct))
            }
            .setNegativeButton("İptal", null).show()
    }

    /** Engine thread: the licence gate, then the approval dialog on the UI thread. */
    private fun onIncoming(tr: P2PTransport, viewerName: String, callId: String) {
        // Without a licence or trial, the call is rejected before any UI is shown.
        if (!licenseMgr.isPro && !licenseMgr.isTrialActive) { ApprovalTrialExpiredReject(tr)(); return }
        // Tells the peer its request is pending before the dialog appears.
        ApprovalWaitingNotice(tr)()
        runOnUiThread {
            // The dialog cannot be dismissed, so every request ends in accept, view-only or
            // reject.
            AlertDialog.Builder(this).setTitle("🔔 Gelen Bağlantı İsteği")
                .setMessage("$viewerName cihazınıza bağlanmak istiyor.\n${tr.transportKind} · SAS: ${tr.crypto.sasCode}")
                .setCancelable(false)
                .setPositiveButton("Tam Kontrol") { _, _ -> acceptIncoming(tr, viewerName, "full") }
                .setNeutralButton("Sadece İzle") { _, _ -> acceptIncoming(tr, viewerName, "view") }
                .setNegativeButton("Reddet") { _, _ -> thread(isDaemon = true, block = ApprovalRequestRejectedReply(tr)) }
                .show()
        }
    }

    private fun acceptIncoming(tr: P2PTransport, viewerName: String, perm: String) {
        // The consent result comes back in a separate callback, so these three values are parked
        // in ZFSessionHolder until then; perm is "full" or "view".
        ZFSessionHolder.pendingHostTransport = tr
        ZFSessionHolder.pendingHostViewerName = viewerName
        ZFSessionHolder.pendingHostPerm = perm
        val mpm = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        @Suppress("DEPRECATION")
        startActivityForResult(mpm.createScreenCaptureIntent(), REQ_SCREEN_CAPTURE)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQ_SCREEN_CAPTURE) return
        // With no parked transport there is nothing to start or reject.
        val tr = ZFSessionHolder.pendingHostTransport ?: return
        if (resultCode == RESULT_OK && data != null) {
            // The consent result travels to the service as extras; the parked fields are left in
            // ZFSessionHolder.
            startForegroundService(Intent(this, ScreenShareService::class.java)
                .putExtra("result_code", resultCode).putExtra("result_data", data))
        } else {
            // On refusal or missing data, the parked transport is cleared and the peer is told
            // why, off the UI thread.
            ZFSessionHolder.pendingHostTransport = null
            thread(isDaemon = true, block = ScreenCaptureRefusedReject(tr))
        }
    }

    private fun onConferenceInvite(inv: JSONObject) {
        runOnUiThread {
            // Any mode other than "video" is described as an audio conference.
            val video = inv.optString("mode") == "video"
            AlertDialog.Builder(this).setTitle("📹 Konferans Daveti")
                .setMessage("${inv.optString("host_name")} (${ZFCrypto.formatId(inv.optString("host_id"))}) sizi " +
                    (if (video) "görüntülü" else "sesli") + " konferansa davet ediyor.")
                .setPositiveButton("Katıl") { _, _ ->
                    val eng = ZFSessionHolder.engine ?: return@setPositiveButton
                    // Only one invited conference is kept; the old one is stopped first.
                    activeConference?.stop()
                    val cs = ZFConferenceSession(this, eng, inv.optString("room_id"), inv.optString("room_key"), displayName,
                        inv.optString("broker"), inv.optString("mode"), ConferenceProGate(this))
                    cs.show(emptyList())
                    activeConference = cs
                }
                .setNegativeButton("Reddet", null).show()
        }
    }

    companion object {
        /**
         * Request code matched in onActivityResult.
         */
        const val REQ_SCREEN_CAPTURE = 7101
        const val NAME_FIELD_ID = 7102

        /** Positive button: saves the typed name and shows it beside the formatted ID [mid]; any other button keeps the name. */
        fun handleDialogConfirm(activity: MainActivity, eng: AndroidPeerEngine, okName: String, cancelName: String, mid: String,
                                displayName: String, dlg: DialogInterface, which: Int) {
            if (which != DialogInterface.BUTTON_POSITIVE) return
            // A missing field or empty input keeps the old name; the result is capped at 40
            // characters. For example, "  Ada  " becomes "Ada".
            val typed = (dlg as? AlertDialog)?.findViewById<EditText>(NAME_FIELD_ID)?.text?.toString()?.trim().orEmpty()
            val name = typed.ifEmpty { displayName }.take(40)
            // The name is saved, then pushed to the engine and the activity, before the header is
            // redrawn.
            ZFCrypto.saveDisplayName(activity, name)
            eng.displayName = name
            activity.displayName = name
            activity.refreshHeader(mid)
        }
    }
}
