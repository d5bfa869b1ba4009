/*
 * Line handler that appends decoded payloads to a list owned by the caller; the list grows across
 * calls and is never cleared here.
 */
package com.lorrera.app

import android.util.Base64

import org.json.JSONObject

/** Parses one JSON stream line and collects the Base64-decoded payload of "message" events. */
internal class NtfyMessageCollector(
    private val out: ArrayList<ByteArray>,
) : (String) -> Unit {
    override fun invoke(line: String) {
        // Blank lines are skipped before parsing, so they are never counted as errors.
        if (line.isBlank()) {
            return
        }
        // A malformed line, a non-message event or invalid Base64 is dropped without an error, so
        // the remaining lines still get processed.
        try {
            val ev = JSONObject(line)
            if (ev.optString("event") == "message") {
                val msg = ev.optString("message", "")
                // An empty or missing message field adds nothing to the list.
                if (msg.length > 0) {
                    out.add(Base64.decode(msg, Base64.DEFAULT))
                }
            }
        } catch (e: Exception) {
        }
    }
}
