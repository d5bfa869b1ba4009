/*
 * Sends ctrl_waiting_approval to the peer and, unlike the reject actions, leaves the transport
 * open.
 */
package com.lorrera.app

import org.json.JSONObject

internal class ApprovalWaitingNotice(private val transport: P2PTransport) : () -> Unit {
    override fun invoke() {
        transport.sendCtrl(JSONObject().put("type", "ctrl_waiting_approval"))
    }
}
