package com.lorrera.app

import android.app.Activity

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
    fun show(ids: List<String>) {}
    fun stop() {}
}
