/*
 * The licence check: a one-month trial counted from the first start (stored on the device), and a
 * PRO licence that only the licence server can grant. activate() sends key, e-mail and device ID
 * over HTTPS and stores the licence only when the server says yes.
 */
package com.lorrera.app

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class ZFLicenseManager(private val context: Context) {
    private val sp = context.getSharedPreferences("zf_license", Context.MODE_PRIVATE)

    init {
        if (!sp.contains("trial_start")) sp.edit().putLong("trial_start", System.currentTimeMillis()).apply()
    }

    val isPro: Boolean get() = sp.getString("license_key", "").orEmpty().isNotEmpty()

    /** Whole days left of the trial; 0 or less once it has ended. */
    val trialDaysLeft: Long
        get() {
            val end = sp.getLong("trial_start", 0L) + TRIAL_DAYS * DAY_MS
            return Math.ceil((end - System.currentTimeMillis()).toDouble() / DAY_MS).toLong()
        }

    val isTrialActive: Boolean get() = trialDaysLeft > 0

    fun activate(key: String, email: String): Pair<Boolean, String> {
        val k = key.trim(); val mail = email.trim()
        if (k.isEmpty() || !mail.contains("@")) return false to "Lisans anahtarı ve geçerli bir e-posta girin."
        return try {
            val conn = URL(ACTIVATE_URL).openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            val deviceId = ZFCrypto.getOrCreateIdentity(context).first
            conn.outputStream.use {
                it.write(JSONObject().put("key", k).put("email", mail).put("device_id", deviceId).toString().toByteArray(Charsets.UTF_8))
            }
            val code = conn.responseCode
            val body = (if (code in 200..299) conn.inputStream else conn.errorStream)?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            val res = try { JSONObject(body) } catch (_: Exception) { JSONObject() }
            if (code in 200..299 && res.optBoolean("ok", false)) {
                sp.edit().putString("license_key", k).putString("license_email", mail).apply()
                true to res.optString("message", "PRO lisans etkinleştirildi.")
            } else false to res.optString("message", "Lisans sunucusu anahtarı kabul etmedi (HTTP $code).")
        } catch (e: Exception) {
            false to "Lisans sunucusuna ulaşılamadı: ${e.message}"
        }
    }

    companion object {
        const val ACTIVATE_URL = "https://license.lorrera.com/v1/activate"
        const val TRIAL_DAYS = 30L
        const val DAY_MS = 24L * 60 * 60 * 1000
    }
}
