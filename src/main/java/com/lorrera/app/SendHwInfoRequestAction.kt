/*
 * Sends a hw_info_req control message asking the peer for hardware info.
 */
package com.lorrera.app

import org.json.JSONObject

internal class SendHwInfoRequestAction(private val activity: SessionActivity) : () -> Unit {
    override fun invoke(){ activity.sendCtrlAsync(JSONObject().put("type", "hw_info_req")) }
}
