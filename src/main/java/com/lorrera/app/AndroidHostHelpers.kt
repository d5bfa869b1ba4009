/*
 * Builds JSON snapshots of the Android device for a remote client: a hardware and status report,
 * and directory listings. collectHardwareInfo reads memory, /data storage, battery and uptime from
 * system services and fills a fixed set of keys. Network addresses come from the shared
 * ZFSessionHolder engine when one exists. listDir returns path, parent, entries and error on every
 * branch, and uses "__ROOT__" both to request the quick-access list and as the parent when there
 * is none. Neither method keeps state between calls.
 */
package com.lorrera.app

import android.app.ActivityManager
import android.content.Context
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.os.SystemClock
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object AndroidHostHelpers {

    fun collectHardwareInfo(ctx: Context): JSONObject {
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val mi = ActivityManager.MemoryInfo()
        am.getMemoryInfo(mi)
        // Bytes become GiB by dividing by 1024^3, so 4294967296 bytes gives 4.0.
        val totalGb = mi.totalMem.toDouble() / (1024.0 * 1024 * 1024)
        val usedGb = (mi.totalMem - mi.availMem).toDouble() / (1024.0 * 1024 * 1024)
        // The zero check makes a missing total yield 0.0 instead of NaN.
        val ramPct = if (mi.totalMem > 0) ((mi.totalMem - mi.availMem) * 100.0 / mi.totalMem) else 0.0

        val st = StatFs(Environment.getDataDirectory().path)
        val diskTot = st.totalBytes.toDouble() / (1024.0 * 1024 * 1024)
        val diskFree = st.availableBytes.toDouble() / (1024.0 * 1024 * 1024)
        val diskPct = if (st.totalBytes > 0) ((st.totalBytes - st.availableBytes) * 100.0 / st.totalBytes) else 0.0

        val bm = ctx.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
        // -1 marks an absent battery service, and the battery object is added only when the value
        // is 0 or more.
        val batPct = bm?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: -1

        return JSONObject().apply {
            put("hostname", "${Build.MANUFACTURER} ${Build.MODEL}")
            put("os", "Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
            put("cpu_name", "${Build.HARDWARE} (${Build.SUPPORTED_ABIS.firstOrNull() ?: "arm64"})")
            put("cpu_cores_phys", Runtime.getRuntime().availableProcessors())
            put("cpu_cores_log", Runtime.getRuntime().availableProcessors())
            put("cpu_percent", 0)
            put("cpu_mhz", 0)
            put("ram_total_gb", String.format("%.2f", totalGb).replace(",", ".").toDouble())
            put("ram_used_gb", String.format("%.2f", usedGb).replace(",", ".").toDouble())
            put("ram_percent", String.format("%.1f", ramPct).replace(",", ".").toDouble())
            put("gpus", JSONArray().apply { put("Android GPU (${Build.BOARD})") })
            put("disks", JSONArray().apply {
                put(JSONObject().apply {
                    put("mount", "/data"); put("fstype", "Android")
                    put("total_gb", String.format("%.1f", diskTot).replace(",", ".").toDouble())
                    put("free_gb", String.format("%.1f", diskFree).replace(",", ".").toDouble())
                    put("percent", String.format("%.1f", diskPct).replace(",", ".").toDouble())
                })
            })
            put("printers", JSONArray())
            put("usb_devices", JSONArray())
            put("audio_inputs", JSONArray().apply { put("Android Mikrofon") })
            put("audio_outputs", JSONArray().apply { put("Android Hoparlör") })
            // The array is empty when no session engine is active.
            put("network", JSONArray(ZFSessionHolder.engine?.localIps ?: emptyList<String>()))
            if (batPct >= 0) put("battery", JSONObject().put("percent", batPct).put("plugged", bm?.isCharging ?: false))
            // elapsedRealtime counts milliseconds since boot, including deep sleep, and integer
            // division truncates to whole seconds, so 125999 ms gives 125.
            put("uptime_sec", SystemClock.elapsedRealtime() / 1000)
        }
    }

    fun listDir(path: String): JSONObject {
        val out = JSONObject()
        // An empty path or "__ROOT__" lists the quick-access storage folders
        if (path.isEmpty() || path == "__ROOT__") {
            val extRoot = Environment.getExternalStorageDirectory()
            val roots = JSONArray()
            val quick = listOf(
                "Dahili Depolama" to extRoot,
                "İndirilenler" to Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "Belgeler" to Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
            )
            // Null or nonexistent folders are skipped, so the root list may hold fewer than three
            // entries.
            for ((label, d) in quick) if (d != null && d.exists())
                roots.put(JSONObject().apply { put("name", label); put("path", d.absolutePath); put("is_dir", true); put("size", 0); put("mtime", 0) })
            return out.put("path", "__ROOT__").put("parent", "__ROOT__").put("entries", roots).put("error", "")
        }
        val dir = File(path)
        if (!dir.exists() || !dir.isDirectory) return out.put("path", path).put("parent", "__ROOT__").put("entries", JSONArray()).put("error", "Klasör bulunamadı veya erişim izni yok.")
        // listFiles returns null when the directory can't be read. The real parent is kept here so
        // the client can still navigate upward.
        val files = dir.listFiles() ?: return out.put("path", path).put("parent", dir.parent ?: "__ROOT__").put("entries", JSONArray()).put("error", "Android depolama erişim izni yok.")
        // Directories sort first because false orders before true, then entries sort by lowercase
        // name. Only the first 1000 entries after sorting are returned.
        val sorted = files.sortedWith(compareBy({ !it.isDirectory }, { it.name.lowercase() })).take(1000)
        val arr = JSONArray()
        for (f in sorted) arr.put(JSONObject().apply {
            put("name", f.name); put("path", f.absolutePath)
            put("is_dir", f.isDirectory); put("size", if (f.isDirectory) 0L else f.length())
            // lastModified is in milliseconds and becomes seconds since the epoch; an unknown time
            // gives 0.
            put("mtime", f.lastModified()/1000)
        })
        // dir.parent is null for a filesystem root such as "/", so the parent falls back to
        // "__ROOT__".
        return out.put("path", dir.absolutePath).put("parent", dir.parent ?: "__ROOT__")
            .put("entries", arr).put("error", "")
    }
}
