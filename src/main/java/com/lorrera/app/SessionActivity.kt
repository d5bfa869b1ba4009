package com.lorrera.app

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject

class SessionActivity : AppCompatActivity() {
    var tr: P2PTransport? = null
    var chatPopup: Dialog? = null
    var activeConf: ZFConferenceSession? = null
    val audio = AudioPlayer16k()
    val micRec = AudioRecorder16k { }
    lateinit var micBtn: Button
    lateinit var spkBtn: Button
    fun requirePro(feature: String, cb: () -> Unit) {}
    fun sendCtrlAsync(json: JSONObject) {}
    fun appendChatMsg(from: String, text: String, mine: Boolean) {}
    fun showFilesDialog() {}
    fun ensureAudioCamPermissions() {}
    fun pillBg(fill: String, stroke: String, radius: Float): Drawable = GradientDrawable()
}

fun onTextConfirmed(text: EditText, onOk: () -> Unit, manager: ZFLicenseManager, activity: SessionActivity, onCancel: () -> Unit,
                    dialog: DialogInterface, which: Int) {}
