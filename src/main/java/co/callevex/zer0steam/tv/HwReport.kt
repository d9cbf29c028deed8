/*
 * Builds a JSON string describing the box's hardware and software from Build fields, kernel files
 * under /proc and /sys, system properties, StatFs and the installed WebView. json is the only
 * public entry point, and it calls the private readers read, prop, pageKB, physKB, storageGB and
 * gb. Each field is filled inside its own runCatching, and empty or zero results are not added, so
 * a failing source drops only its own key. The object holds no state, so every call reads
 * everything fresh.
 */
package co.callevex.zer0steam.tv

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.system.Os
import android.system.OsConstants
import android.webkit.WebView
import java.io.File
import org.json.JSONObject

/**
 * HwReport — อ่านสเปกฮาร์ดแวร์ของกล่อง (sysfs/proc/system properties) แล้วคืนเป็น JSON
 * ทุกช่องอ่านแยกกัน อ่านช่องไหนไม่ได้ก็ข้ามช่องนั้น
 */
object HwReport {
    // อ่านไฟล์ทั้งไฟล์ อ่านไม่ได้ → ""
    private fun read(p: String): String =
        try { File(p).readText() } catch (_: Throwable) { "" }

    // อ่าน system property ผ่าน android.os.SystemProperties (reflection) ไม่มี → ""
    private fun prop(k: String): String =
        try {
            // Calls the hidden SystemProperties.get(String) by reflection, so a missing class or
            // method is caught and gives "" rather than a crash.
            Class.forName("android.os.SystemProperties").getMethod("get", String::class.java)
                .invoke(null, k) as? String ?: ""
        } catch (_: Throwable) { "" }

    // ขนาดหน้าแรม (KB) อ่านไม่ได้ → 4
    private fun pageKB(): Long {
        // The page size starts at 4 KB and is replaced only when sysconf returns a positive byte
        // count, for example 4096 / 1024 = 4.
        var kb = 4L
        try {
            val sz = Os.sysconf(OsConstants._SC_PAGESIZE)
            if (sz > 0) kb = sz / 1024
        } catch (_: Throwable) {}
        return kb
    }

    // แรมจริง (KB): รวม "present" ของทุก zone ใน /proc/zoneinfo × ขนาดหน้า
    // ถ้าไม่ได้ → นับ memory block ที่ online × block_size_bytes
    private fun physKB(): Long {
        var pages = 0L
        try {
            // The multiline pattern matches only lines that start with whitespace followed by
            // "present", and sums the page count of every zone. For example, zones of 262144 and 0
            // pages with 4 KB pages give 1048576 KB.
            for (m in Regex("(?m)^\\s+present\\s+(\\d+)").findAll(read("/proc/zoneinfo"))) {
                pages += m.groupValues[1].toLongOrNull() ?: 0L
            }
        } catch (_: Throwable) {}
        // A zero sum, from an unreadable file or no matches, falls through to counting memory
        // blocks.
        if (pages > 0) return pages * pageKB()
        var kb = 0L
        try {
            // block_size_bytes is read as hexadecimal. For example "8000000" is 134217728 bytes,
            // and 16 online blocks give 2097152 KB.
            val blockSize = read("/sys/devices/system/memory/block_size_bytes").trim().toLong(16)
            val files = File("/sys/devices/system/memory").listFiles() ?: emptyArray()
            var online = 0
            for (f in files) {
                // Only directories named memory* whose online file holds exactly "1" are counted.
                if (f.name.startsWith("memory") && read(f.path + "/online").trim() == "1") online++
            }
            // If either value is zero the result stays 0, and json then leaves zoneKB out.
            if (blockSize > 0 && online > 0) kb = blockSize * online / 1024
        } catch (_: Throwable) {}
        return kb
    }

    // ความจุ block device ที่ใหญ่สุดใน /sys/block (หน่วย sector 512 ไบต์) → GB ทศนิยม 1 ตำแหน่ง
    private fun storageGB(): Double {
        var sectors = 0L
        try {
            val files = File("/sys/block").listFiles() ?: emptyArray()
            for (f in files) {
                val n = f.name
                // RAM disks, loop, zram, device-mapper, boot and rpmb devices are skipped, so the
                // largest remaining device is taken as the main storage.
                if (n.startsWith("ram") || n.startsWith("loop") || n.startsWith("zram") ||
                    n.startsWith("dm-") || n.contains("boot") || n.contains("rpmb")
                ) continue
                val v = read(f.path + "/size").trim().toLongOrNull() ?: continue
                if (v > sectors) sectors = v
            }
        } catch (_: Throwable) {}
        // Sectors times 512 gives bytes, and dividing by 1e8, rounding and dividing by 10 gives
        // decimal GB to one place. For example 61071360 sectors come to 31268536320 bytes, then
        // 312.69, rounded to 313, giving 31.3.
        return if (sectors > 0) Math.round(sectors * 512.0 / 1e8) / 10.0 else 0.0
    }

    /**
     * Uses the same one-decimal rounding as storageGB. For example 12000000000 bytes become 120,
     * giving 12.0.
     */
    private fun gb(bytes: Long): Double =
        Math.round(bytes / 1e8).toDouble() / 10.0

    fun json(ctx: Context, appVersion: String): String =
        JSONObject().apply {
            runCatching { put("rel", Build.VERSION.RELEASE ?: "") }
            runCatching { put("sdk", Build.VERSION.SDK_INT) }
            runCatching { put("bid", Build.ID ?: "") }
            runCatching { put("model", Build.MODEL ?: "") }
            runCatching { put("brand", Build.BRAND ?: "") }

            // Takes the first non-blank of the board platform property, the product board property
            // and Build.HARDWARE.
            runCatching {
                val soc = listOf(
                    prop("ro.board.platform"),
                    prop("ro.product.board"),
                    (Build.HARDWARE ?: ""),
                ).firstOrNull { it.isNotBlank() } ?: ""
                if (soc.isNotBlank()) put("soc", soc)
            }

            runCatching { put("cores", Runtime.getRuntime().availableProcessors()) }
            runCatching {
                var max = 0L
                // Probes only cpu0 to cpu15 and keeps the highest cpuinfo_max_freq. That value is
                // in kHz, so 1800000 becomes maxMhz 1800.
                for (i in 0 until 16) {
                    val v = read("/sys/devices/system/cpu/cpu$i/cpufreq/cpuinfo_max_freq").trim().toLongOrNull() ?: continue
                    if (v > max) max = v
                }
                if (max > 0) put("maxMhz", max / 1000)
            }

            runCatching {
                // memKB is the MemTotal figure from /proc/meminfo, and zoneKB is the separate
                // zone-based figure from physKB.
                val kb = Regex("MemTotal:\\s+(\\d+)").find(read("/proc/meminfo"))
                    ?.groupValues?.get(1)?.toLongOrNull() ?: 0L
                if (kb > 0) put("memKB", kb)
            }
            runCatching { val z = physKB(); if (z > 0) put("zoneKB", z) }
            runCatching { val b = storageGB(); if (b > 0.0) put("blkGB", b) }
            runCatching {
                val st = StatFs(Environment.getDataDirectory().path)
                // dataGB is the whole data partition, and freeGB counts only the blocks available
                // to this app.
                put("dataGB", gb(st.blockCountLong * st.blockSizeLong))
                put("freeGB", gb(st.availableBlocksLong * st.blockSizeLong))
            }

            runCatching {
                var pkg = ""
                var full = ""
                // getCurrentWebViewPackage is used only on API 26 and above. Below that, or when
                // it gives no version name, the fixed candidate list is tried in order.
                if (Build.VERSION.SDK_INT >= 26) {
                    WebView.getCurrentWebViewPackage()?.let {
                        pkg = it.packageName ?: ""
                        full = it.versionName ?: ""
                    }
                }
                if (full.isEmpty()) {
                    // หาแพ็กเกจ WebView ตัวแรกที่ติดตั้งอยู่
                    for (cand in listOf(
                        "com.google.android.webview",
                        "com.android.webview",
                        "com.android.chrome",
                    )) {
                        val pi = try {
                            // A package that is not installed throws and moves on to the next
                            // candidate, so the first installed one wins.
                            ctx.packageManager.getPackageInfo(cand, 0)
                        } catch (_: Throwable) { continue }
                        full = pi.versionName ?: ""
                        pkg = cand
                        break
                    }
                }
                if (pkg.isNotEmpty()) put("wvPkg", pkg)
                if (full.isNotEmpty()) {
                    put("wvFull", full)
                    // wvVer is the part before the first dot, for example "119.0.6045.134" gives
                    // 119. It is left out when that part is not a number.
                    full.substringBefore('.').toIntOrNull()?.let { put("wvVer", it) }
                }
            }

            // SECURITY_PATCH exists only from API 23 (M).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                runCatching { put("patch", Build.VERSION.SECURITY_PATCH ?: "") }
            runCatching {
                val dpm = ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
                put("owner", dpm.isDeviceOwnerApp(ctx.packageName))
            }
            runCatching { if (appVersion.isNotEmpty()) put("app", appVersion) }
            // This is the only put outside runCatching, so src is always present.
            put("src", "apk")
        }.toString()
}
