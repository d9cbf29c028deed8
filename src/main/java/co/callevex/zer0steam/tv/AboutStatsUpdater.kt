/*
 * Refreshes an about panel of CPU, memory, storage and network readouts every two seconds by
 * reposting itself on the given Handler. The caller supplies TextViews keyed "cpu", "ram", "disk",
 * "wifi" and "eth". It also supplies a two-slot array that carries the previous /proc/stat total
 * and idle counts from one run to the next, so CPU usage is worked out as a delta.
 */
package co.callevex.zer0steam.tv

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.StatFs
import android.widget.TextView
import java.io.File
import kotlin.math.roundToInt

class AboutStatsUpdater(
    private val vals: HashMap<String, TextView>,
    private val last: LongArray,
    private val activity: SetupActivity,
    private val hd: Handler
) : Runnable {
    override fun run() {
        val cpuV = vals["cpu"]
        // Returning here without reposting is what ends the loop once the screen is gone.
        if (cpuV == null || !cpuV.isAttachedToWindow) return
        val cpuText = try {
            val cores = Runtime.getRuntime().availableProcessors()
            val model = try {
                // The SoC fields need API 31. A blank result, or one containing "unknown", falls
                // back to Build.HARDWARE.
                if (Build.VERSION.SDK_INT >= 31) (Build.SOC_MANUFACTURER + " " + Build.SOC_MODEL).trim() else ""
            } catch (t: Throwable) {
                ""
            }.let { if (it.isBlank() || it.contains("unknown", true)) Build.HARDWARE else it }
            val abi = try {
                Build.SUPPORTED_ABIS.firstOrNull() ?: ""
            } catch (t: Throwable) {
                ""
            }

            // usage delta from /proc/stat
            var pct = -1
            try {
                val line = File("/proc/stat").bufferedReader().use { it.readLine() }
                val parts = line.trim().split(Regex("\\s+"))
                if (parts.size >= 5 && parts[0] == "cpu") {
                    val ticks = parts.drop(1).map { it.toLongOrNull() ?: 0L }
                    val total = ticks.sum()
                    // After the "cpu" label, the fourth and fifth fields are idle and iowait in
                    // the kernel's layout of this line.
                    val idle = (ticks.getOrNull(3) ?: 0L) + (ticks.getOrNull(4) ?: 0L)
                    // No percentage is shown on the first run, while last[0] is still 0, or when
                    // the counter has not advanced. For example, totals going from 1000 to 1200
                    // and idle going from 600 to 650 give 1 − 50/200 = 75%.
                    if (last[0] > 0 && total > last[0]) {
                        val dTotal = total - last[0]
                        val dIdle = idle - last[1]
                        pct = (((1.0 - dIdle.toDouble() / dTotal)) * 100.0).roundToInt().coerceIn(0, 100)
                    }
                    // The baseline is stored even when no percentage was produced, so the next
                    // tick has something to compare against.
                    last[0] = total
                    last[1] = idle
                }
            } catch (t: Throwable) {
            }

            "${if (pct >= 0) "$pct% · " else ""}$cores cores · $model${if (abi.isNotBlank()) " · $abi" else ""}"
        } catch (t: Throwable) {
            // Polling continues even when building the CPU text failed.
            hd.postDelayed(this, 2000L)
            return
        }

        try {
            vals["cpu"]?.text = cpuText
            val am = activity.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            val mi = ActivityManager.MemoryInfo()
            am?.getMemoryInfo(mi)
            val totalMb = mi.totalMem / (1024 * 1024)
            val usedMb = (mi.totalMem - mi.availMem) / (1024 * 1024)
            // This guards against a zero total, for example when am is null and mi keeps its zero
            // fields.
            val pct = if (mi.totalMem > 0) ((mi.totalMem - mi.availMem) * 100 / mi.totalMem) else 0
            vals["ram"]?.text = "$usedMb / $totalMb MB used ($pct%)"

            try {
                val sf = StatFs(activity.filesDir.path)
                val tot = sf.totalBytes
                val free = sf.availableBytes
                vals["disk"]?.text = "${activity.fmtSize(tot - free)} / ${activity.fmtSize(tot)} used · ${activity.fmtSize(free)} free"
            } catch (t: Throwable) {
                vals["disk"]?.text = "—"
            }

            vals["wifi"]?.text = activity.aboutWifi()
            vals["eth"]?.text = activity.aboutEth()
        } catch (t: Throwable) {
            // non-fatal
        }
        hd.postDelayed(this, 2000L)
    }
}
