/*
 * Declines a connection request by sending ctrl_reject saying it was refused, then closes the
 * transport.
 */
package com.lorrera.app

import org.json.JSONObject

internal class ApprovalRequestRejectedReply(private val transport: P2PTransport) : () -> Unit {
    override fun invoke() {
        transport.sendCtrl(JSONObject().put("type", "ctrl_reject").put("reason", "Bağlantı isteği reddedildi."))
        transport.close()
    }
}
