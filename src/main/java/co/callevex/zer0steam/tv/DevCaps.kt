/*
 * Builds a compact JSON description of the device: static facts (SoC, model, ABI, cores, RAM and
 * per-codec decoder limits) are assembled once by build and kept in cached, while live reads power
 * state afresh. json parses the cached string, attaches the live object under "pwr" and
 * re-serialises it, so each payload carries current power state without re-scanning the codec
 * list. Every probe is wrapped so a failing system call drops only its own key.
 */
package co.callevex.zer0steam.tv

import android.app.AlarmManager
import android.content.Context
import android.media.MediaCodecList
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

import org.json.JSONObject

object DevCaps {

    /**
     * Volatile so a value written on one thread is seen by others; two threads arriving together
     * may both run build, and the later write wins.
     */
    @Volatile private var cached: String? = null

    fun json(ctx: Context): String {
        if (cached == null) {
            // A build failure stores "{}", which is non-null, so the static part is not retried
            // for the life of the process.
            cached = try { build(ctx) } catch (_: Throwable) { "{}" }
        }
        //adaugă live-state (se schimbă la runtime)
        return try { JSONObject(cached).put("pwr", live(ctx)).toString() }
        catch (_: Throwable) { cached ?: "{}" }
    }

    //Stare POWER live (doze / exact-alarm / low-power-standby + motorul local). Citită la fiecare payload caps.
    private fun live(ctx: Context): JSONObject = JSONObject().apply {
        try {
            // Reports whether this package is exempt from battery optimisations; below API 23 true
            // is sent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val pm = ctx.getSystemService(PowerManager::class.java)
                put("doze", pm != null && pm.isIgnoringBatteryOptimizations(ctx.packageName))
            } else put("doze", true)
        } catch (_: Throwable) {}
        try {
            // canScheduleExactAlarms exists from API 31; older releases report true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val am = ctx.getSystemService(AlarmManager::class.java)
                put("exact", am != null && am.canScheduleExactAlarms())
            } else put("exact", true)
        } catch (_: Throwable) {}
        try {
            // A missing, blank or non-numeric setting yields -1, so "unknown" stays distinct from
            // 0 or 1.
            val low = Settings.Global.getString(ctx.contentResolver, "low_power_standby_enabled")
                ?.trim()?.toIntOrNull() ?: -1
            put("lps", low)
        } catch (_: Throwable) { put("lps", -1) }
        // Present only while SleepController.active is non-null; its capsJson string is parsed so
        // it nests as an object rather than an escaped string.
        try { SleepController.active?.let { put("slp", JSONObject(it.capsJson())) } } catch (_: Throwable) {}
    }

    /**
     * Tries Build.SOC_MODEL on API 31+ unless blank or "unknown", then ro.board.platform read
     * through reflection on SystemProperties, and finally Build.HARDWARE.
     */
    private fun soc(): String {
        try { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val s = Build.SOC_MODEL
            if (s.isNotBlank() && s != "unknown") return s }
        } catch (_: Throwable) {}
        try {
            val sp = Class.forName("android.os.SystemProperties")
            val get = sp.getMethod("get", String::class.java)
            val p = (get.invoke(null, "ro.board.platform") as? String).orEmpty()
            if (p.isNotBlank()) return p
        } catch (_: Throwable) {}
        return Build.HARDWARE ?: ""
    }

    /**Capabilitățile unui mime (ex. video/hevc): decoder HARDWARE best-effort + rezoluția maximă + suport 4K + instanțe. */
    private fun mimeCaps(mime: String): JSONObject? {
        return try {
            var best: JSONObject? = null
            // Keeps one candidate among decoders listing this mime with video capabilities:
            // hardware beats software, and among equals the larger maximum width wins, so a
            // software decoder at w=4096 loses to a hardware one at w=1920. Returns null when
            // nothing matches or the scan throws.
            for (ci in MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos) {
                if (ci.isEncoder) continue
                if (ci.supportedTypes.none { it.equals(mime, true) }) continue
                val c = try { ci.getCapabilitiesForType(mime) } catch (_: Throwable) { continue }
                val v = c.videoCapabilities ?: continue
                // Classed as software by name prefix or a ".sw." segment; any other name counts as
                // hardware.
                val hw = ci.name.lowercase().let { n ->
                    !(n.startsWith("omx.google.") || n.startsWith("c2.android.") || n.contains(".sw."))
                }
                val cand = JSONObject().apply {
                    put("hw", if (hw) 1 else 0)
                    put("w", v.supportedWidths.upper)
                    put("h", v.supportedHeights.upper)
                    put("k4", try { if (v.isSizeSupported(3840, 2160)) 1 else 0 } catch (_: Throwable) { 0 })
                    put("n", try { c.maxSupportedInstances } catch (_: Throwable) { 0 })
                }
                //păstrează codec-ul cu decoder hardware + rezoluția cea mai mare
                if (best == null || cand.optInt("hw") > best.optInt("hw") ||
                    (cand.optInt("hw") == best.optInt("hw") && cand.optInt("w") > best.optInt("w"))) best = cand
            }
            best
        } catch (_: Throwable) { null }
    }

    private fun build(ctx: Context): String = JSONObject().apply {
        // Strings are cut to 32, 32 and 24 characters to keep the payload bounded.
        put("soc", soc().take(32))
        put("mdl", (Build.MODEL ?: "").take(32))
        put("abi", (Build.SUPPORTED_ABIS.firstOrNull() ?: "").take(24))
        put("core", Runtime.getRuntime().availableProcessors())
        //RAM total (MB) best-effort
        try {
            val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager
            val mi = android.app.ActivityManager.MemoryInfo(); am.getMemoryInfo(mi)
            // totalMem is in bytes, so 2147483648 becomes 2048.
            put("ram", (mi.totalMem / (1024 * 1024)).toInt())
        } catch (_: Throwable) {}
        mimeCaps("video/avc")?.let { put("avc", it) }            //H.264
        mimeCaps("video/hevc")?.let { put("hevc", it) }          //H.265 decode
        mimeCaps("video/x-vnd.on2.vp9")?.let { put("vp9", it) }
        mimeCaps("video/av01")?.let { put("av1", it) }
    }.toString()
}
