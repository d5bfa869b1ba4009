/*
 * Sends ctrl_reject citing refused screen-sharing permission before closing the transport, so the
 * peer receives the reason first.
 */
package com.lorrera.app

import org.json.JSONObject

internal class ScreenCaptureRefusedReject(private val transport: P2PTransport) : () -> Unit {
    override fun invoke() {
        transport.sendCtrl(JSONObject().put("type", "ctrl_reject").put("reason", "Ekran paylaşım izni verilmedi."))
        transport.close()
    }
}
