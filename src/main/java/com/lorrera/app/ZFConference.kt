/*
 * Builds and shows a dialog for picking conference invitees and reports the choice through a
 * callback. Recent contacts are read from stored JSON and become checkboxes after filtering, and a
 * free-text field accepts further IDs. Both sources feed one deduplicated list when the positive
 * button is pressed. The mode flag is set by the radio group's listener and read only at confirm
 * time.
 */
package com.lorrera.app

import android.graphics.Typeface
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

/**
 * Multi-party conference invite picker.
 *
 * Renders: an audio/video mode toggle, a checklist of recently connected IDs
 * (with "via · time" metadata), plus a manual 9-digit field for additional
 * IDs. [onConfirm] receives the selected IDs and the stream mode
 * ("video" or "audio").
 */
fun showRichInvitePicker(
    activity: android.app.Activity,
    myPeerId: String,
    addingToExisting: Boolean = false,
    prefillId: String = "",
    onConfirm: (targets: List<String>, mode: String) -> Unit
) {
    // Converts dp to pixels by screen density, truncating toward zero; at density 2.0, dp(16)
    // gives 32 and at 1.5, dp(5) gives 7.
    val d = activity.resources.displayMetrics.density
    fun dp(v: Int) = (v * d).toInt()
    val root = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(16), dp(12), dp(16), dp(8))
    }

    // Video/audio mode toggle, only shown when starting a new conference.
    var modeVideo = true
    if (!addingToExisting) {
        val modeRow = RadioGroup(activity).apply { orientation = RadioGroup.HORIZONTAL }
        val rbVideo = RadioButton(activity).apply { text = "📹 Görüntülü"; id = 201; isChecked = true }
        val rbAudio = RadioButton(activity).apply { text = "🎙 Sesli"; id = 202 }
        modeRow.addView(rbVideo); modeRow.addView(rbAudio)
        // The hard-coded view IDs 201 and 202 are what this listener compares against, so they
        // must stay distinct and in sync with the buttons.
        modeRow.setOnCheckedChangeListener { _, cid -> modeVideo = cid == 201 }
        root.addView(modeRow)
    }

    // Recently connected IDs stored in SharedPreferences.
    val pref = activity.getSharedPreferences("zf_recent", android.content.Context.MODE_PRIVATE)
    // A missing key falls back to an empty JSON list, and unparseable stored data is caught and
    // also treated as empty, which hides the whole recent section.
    val arrRecents = try {
        org.json.JSONArray(pref.getString("items_v2", "[]"))
    } catch(e: Exception) {
        org.json.JSONArray()
    }

    val checkboxes = java.util.ArrayList<Pair<CheckBox, String>>()

    if (arrRecents.length() > 0) {
        root.addView(TextView(activity).apply {
            text = "Önceki Bağlantılarınız (İşaretleyerek ekleyin):"
            textSize = 13f; setTypeface(null, Typeface.BOLD)
            setPadding(0, dp(8), 0, dp(6))
        })

        val boxList = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        for (i in 0 until arrRecents.length()) {
            // Non-object entries are skipped, as are entries whose raw id contains a dot or colon,
            // before normalization is even attempted.
            val obj  = arrRecents.optJSONObject(i) ?: continue
            val raw  = obj.optString("id", "").trim()
            if (raw.contains('.') || raw.contains(':')) continue
            val cid  = ZFCrypto.normalizeId(raw)
            // The user's own ID and anything failing validation never get a checkbox, so later
            // collection needs no self-check for checkbox entries.
            if (!ZFCrypto.isValidId(cid) || cid == myPeerId) continue

            val methodStr = obj.optString("via", "P2P")
            val dateStr   = obj.optString("time", "—")
            val customName = obj.optString("name", "").trim()
            // A stored name is shown only if it is non-blank and differs from the normalized ID;
            // otherwise just the formatted ID is the title.
            val titleText = if (customName.isNotEmpty() && customName != cid) {
                "$customName (${ZFCrypto.formatId(cid)})"
            } else {
                ZFCrypto.formatId(cid)
            }

            val cb = CheckBox(activity).apply {
                text = "🖥 $titleText\n    $methodStr · Son: $dateStr"
                textSize = 12.5f
                // Pre-check the ID that was passed in as prefill.
                isChecked = (cid == ZFCrypto.normalizeId(prefillId))
                setPadding(dp(4), dp(6), dp(4), dp(6))
            }
            boxList.addView(cb)
            // Each checkbox is paired with its normalized ID, which is what gets returned, not the
            // displayed label text.
            checkboxes.add(cb to cid)
        }
        root.addView(boxList, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
    }

    root.addView(TextView(activity).apply {
        text = "Ek 9 Haneli LorreRa ID (virgül veya yeni satır ile):"
        textSize = 12.5f; setTypeface(null, Typeface.BOLD)
        setPadding(0, dp(10), 0, dp(4))
    })

    val manualBox = EditText(activity).apply {
        hint = "Örn: 482 910 357, 731 204 889"
        minLines = 2
        // Seed the manual field only when the prefilled ID isn't already
        // covered by a recent-list checkbox, avoiding duplication.
        if (prefillId.isNotEmpty() &&
            checkboxes.none { it.second == ZFCrypto.normalizeId(prefillId) }) {
            setText(ZFCrypto.formatId(prefillId))
        }
    }
    root.addView(manualBox)

    AlertDialog.Builder(activity)
        .setTitle(if (addingToExisting) "➕ Konferansa Kişi Davet Et" else "📹 Çoklu Konferans Başlat")
        .setView(ScrollView(activity).apply { addView(root) })
        .setPositiveButton(if (addingToExisting) "📨 Davet Gönder" else "📹 Konferansı Başlat") { _, _ ->
            val uniqueTargets = java.util.ArrayList<String>()
            // Collect checked IDs
            checkboxes.forEach { (cb, cid) ->
                if (cb.isChecked && cid !in uniqueTargets) uniqueTargets.add(cid)
            }
            // Collect manual IDs
            for (id in ZFCrypto.parseInviteIds(manualBox.text.toString())) {
                // Typed IDs need this self-check because, unlike the recent list, nothing filtered
                // them earlier.
                if (id != myPeerId && id !in uniqueTargets) uniqueTargets.add(id)
            }
            // The list can be empty if nothing was checked or typed; the callback still runs.
            onConfirm(uniqueTargets, if (modeVideo) "video" else "audio")
        }
        .setNegativeButton("İptal", null)
        .show()
}
