/*
 * Sends a quality preset to the peer and toasts its label, taken from labels at index w.
 */
package com.lorrera.app

import android.widget.Toast

import org.json.JSONObject

internal class ApplyQualityAction(private val activity: SessionActivity, private val p: IntArray, private val labels: Array<String>, private val w: Int) : () -> Unit {
    override fun invoke(){
        // p must hold at least three entries, in the order fps, quality, scale.
        activity.sendCtrlAsync(JSONObject().put("type","ctrl_quality").put("fps",p[0]).put("quality",p[1]).put("scale",p[2]))
        Toast.makeText(activity, "Kalite güncellendi: ${labels[w]}", Toast.LENGTH_SHORT).show()
    }
}
