package com.lorrera.app

import android.content.DialogInterface
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {
    lateinit var connectStatus: TextView
    var displayName = ""
    var activeConference: ZFConferenceSession? = null
    lateinit var licenseMgr: ZFLicenseManager
    fun refreshLicenseUi() {}
    fun saveRecent(target: String, kind: String) {}
    fun reloadRecent() {}
    fun requirePro(feature: String, cb: () -> Unit) {}
    companion object {
        fun handleDialogConfirm(activity: MainActivity, eng: AndroidPeerEngine, okName: String, cancelName: String, mid: String,
                                displayName: String, dlg: DialogInterface, which: Int) {}
    }
}
