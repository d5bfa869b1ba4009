/*
 * Sends the typed chat line to the peer and echoes it locally under the active viewer name.
 */
package com.lorrera.app

import android.widget.EditText

import org.json.JSONObject

internal class SendChatAction(private val inp: EditText, private val activity: SessionActivity) : () -> Unit {
    override fun invoke(){
        val txt = inp.text.toString().trim()
        // Blank or whitespace-only input is ignored, and the field is cleared before the message
        // goes out.
        if (txt.isNotEmpty()){
            inp.setText("")
            activity.appendChatMsg(ZFSessionHolder.activeViewerName, txt, true)
            activity.sendCtrlAsync(JSONObject().put("type","ctrl_chat").put("from",ZFSessionHolder.activeViewerName).put("text",txt))
        }
    }
}
