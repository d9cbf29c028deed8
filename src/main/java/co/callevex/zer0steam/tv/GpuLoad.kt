/*
 * Estimates GPU load from kernel sysfs nodes and returns the first reading that parses into a
 * valid range. pct first tries the utilization sources in utilPct, in a fixed order. If none of
 * them answers, pct falls back to the current-to-max frequency ratio from freqPct and adds
 * FREQ_BASE, so a single Int carries both the value and the kind of reading. Each read is guarded,
 * so a missing, unreadable or malformed node just moves on to the next candidate. -1 means every
 * source failed.
 */
package co.callevex.zer0steam.tv

import java.io.File

/**
 * Best-effort Android TV GPU load reader.
 *
 * GPU load nodes differ by box + kernel + SELinux policy, so there's no
 * single sysfs knob that works everywhere. We probe known utilization
 * and frequency nodes and return the first parseable value.
 *
 * Sources, in preference order:
 *   1. `/sys/class/devfreq/<name>/load` for GPU / Mali devfreq devices.
 *   2. Mali `utilisation` / `utilization` under a GPU / Mali platform device.
 *   3. A fixed list of known utilization nodes (mpgpu, mali, gpu_busy);
 *      values in 101..256 are scaled from a 0..256 range.
 *   4. Frequency ramp heuristic — `100 * cur_freq / max_freq`, offset by
 *      [FREQ_BASE].
 */
object GpuLoad {

    private fun utilPct(): Int {
        // (1) devfreq load where available.
        try {
            // Only devfreq devices whose name contains gpu or mali are read, and the first one
            // with an in-range load value wins.
            File("/sys/class/devfreq").listFiles()?.forEach { dir ->
                val name = dir.name.lowercase()
                if (!(name.contains("gpu") || name.contains("mali"))) return@forEach
                val load = File(dir, "load")
                if (load.exists()) {
                    // Takes the first run of digits, so text such as "45@600000000Hz" yields 45. A
                    // value above 100 is skipped, and the scan continues.
                    val pct = Regex("""\d+""").find(load.readText())?.value?.toIntOrNull()
                    if (pct != null && pct in 0..100) return pct
                }
            }
        } catch (_: Throwable) {}

        // (2) Mali utilization on a platform-device subtree.
        try {
            File("/sys/devices/platform").listFiles()?.forEach { dir ->
                val name = dir.name.lowercase()
                if (!(name.contains("gpu") || name.contains("mali"))) return@forEach
                for (leaf in arrayOf("utilisation", "utilization")) {
                    val f = File(dir, leaf)
                    if (!f.exists()) continue
                    val pct = Regex("""\d+""").find(f.readText())?.value?.toIntOrNull()
                    if (pct != null && pct in 0..100) return pct
                }
            }
        } catch (_: Throwable) {}

        // (3) Known fixed utilization nodes.
        val pctNodes = arrayOf(
            "/sys/class/mpgpu/utilization",
            "/sys/class/mpgpu/util",
            "/sys/class/misc/mali0/device/utilization",
            "/sys/devices/platform/mali.0/utilization",
            "/sys/kernel/gpu/gpu_busy",
        )
        for (path in pctNodes) {
            try {
                val v = Regex("""\d+""").find(File(path).readText())?.value?.toIntOrNull() ?: continue
                // Values from 101 to 256 are read as a 0..256 scale: 128 gives 50 and 256 gives
                // 100. A raw value of 100 or less is taken as a percentage as is.
                if (v in 101..256) return (v * 100) / 256
                if (v in 0..100) return v
            } catch (_: Throwable) { /* try next node */ }
        }
        return -1
    }

    /** Frequency-ramp fallback. Only fires when utilPct probe missed. */
    private fun freqPct(): Int {
        try {
            File("/sys/class/devfreq").listFiles()?.forEach { dir ->
                val name = dir.name.lowercase()
                // This check also accepts kgsl devfreq names, which the utilization probe does not
                // scan.
                if (!(name.contains("gpu") || name.contains("mali") || name.contains("kgsl"))) return@forEach
                try {
                    val cur = File(dir, "cur_freq").readText().trim().toLong()
                    val max = File(dir, "max_freq").readText().trim().toLong()
                    // Long arithmetic keeps Hz values from overflowing. For example, cur 400000000
                    // and max 800000000 give 50.
                    if (max > 0) return ((cur * 100) / max).toInt().coerceIn(0, 100)
                } catch (_: Throwable) {}
            }
        } catch (_: Throwable) {}
        return -1
    }

    /**
     * Returns the best GPU load signal we can reach:
     *   * `0..100` → utilization percentage.
     *   * `FREQ_BASE..FREQ_BASE+100` → frequency ramp 0..100 offset by
     *     [FREQ_BASE] so callers can tell an approximation from a real
     *     utilization reading.
     *   * `-1` → unknown (unsupported).
     */
    fun pct(): Int {
        val u = utilPct()
        if (u >= 0) return u
        val f = freqPct()
        // A 50 % frequency ratio is returned as 1050.
        if (f >= 0) return f + FREQ_BASE
        return -1
    }

    /** Offset so consumers can split frequency approximations from
     *  real utilization readings. A sample in [FREQ_BASE .. FREQ_BASE+100]
     *  is a frequency percentage, otherwise it's a utilization percentage. */
    const val FREQ_BASE = 1000
}
