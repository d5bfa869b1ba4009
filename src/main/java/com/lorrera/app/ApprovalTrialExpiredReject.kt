/*
 * Sends ctrl_reject saying the remote device's one-month trial has ended, then closes the
 * transport; any exception is caught and ignored.
 */
package com.lorrera.app

import org.json.JSONObject

internal class ApprovalTrialExpiredReject(private val transport: P2PTransport) : () -> Unit {
    override fun invoke() {
        try {
            transport.sendCtrl(JSONObject().put("type", "ctrl_reject").put("reason", "Karşı cihazın 1 aylık ücretsiz deneme süresi doldu."))
            transport.close()
        } catch (e: Exception) {}
    }
}
