/*
 * Keeps an Android TV awake by changing power-related system settings from a background daemon
 * thread started by applyAlwaysOn. run first checks a preference opt-out. It then pushes each
 * setting through a chain of fallbacks: device-owner policy calls, a direct Settings.Global write
 * checked by reading it back, and finally a root shell command with a time limit. Every step
 * catches its own exceptions and only logs the outcome, so no failure reaches the caller. Doze
 * exemption is checked through PowerManager and requested through root when it is missing.
 */
package co.callevex.zer0steam.tv

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.os.PowerManager
import android.provider.Settings
import android.util.Log

/**
 * บังคับ TV ไม่ sleep อัตโนมัติ.
 *
 * เรียก [applyAlwaysOn] ตอน app สตาร์ท → รันเบื้องหลัง (ไม่บล็อค UI) →
 * บังคับ stay_on ขณะเสียบไฟ + screen timeout 30 นาที + เคลียร์ low-power mode
 * + ยกเว้น Doze.
 *
 * ลำดับการเขียน Settings: Device Owner → put แบบ global secure ผ่าน
 * ContentResolver (ต้องมี secure-settings grant) → 'su -c' เป็น backstop.
 * ถ้าไม่ผ่านทุกทาง log จะแสดง FAILED.
 */
object PowerGuard {
    private const val TAG = "ZSPWR"

    fun applyAlwaysOn(ctx: Context) {
        // รันเบื้องหลังทั้งหมด (DPM + su อาจ block) — ห้ามบล็อค onCreate.
        Thread({
            // Catching Throwable keeps any failure inside the worker thread, and the daemon flag
            // means this thread never keeps the process alive.
            try { run(ctx) } catch (e: Throwable) { log("error: ${e.message ?: e.javaClass.simpleName}") }
        }, "zs-powerguard").apply { isDaemon = true }.start()
    }

    /**
     * Logging is guarded too, so a logging failure cannot abort the remaining settings steps.
     */
    private fun log(m: String) = try { Log.w(TAG, m) } catch (e: Throwable) {}

    private fun dpm(ctx: Context): DevicePolicyManager? =
        try { ctx.getSystemService(DevicePolicyManager::class.java) } catch (e: Throwable) { null }

    private fun admin(ctx: Context) = ComponentName(ctx, KioskAdmin::class.java)

    private fun isOwner(ctx: Context): Boolean = try {
        // Comparing with true turns a null manager into false instead of an error.
        dpm(ctx)?.isDeviceOwnerApp(ctx.packageName) == true
    } catch (e: Throwable) { false }

    /**
     * Returns true only when the su command exits with status 0; if exec throws, for example
     * because su is absent, the result is false.
     */
    private fun su(cmd: String): Boolean {
        return try {
            val p = Runtime.getRuntime().exec(arrayOf("su", "-c", cmd))
            // watchdog: su ค้างเกิน 4 วิ → destroy process
            val wd = Thread { try { Thread.sleep(4000); p.destroy() } catch (e: Throwable) {} }
                .apply { isDaemon = true }
            wd.start()
            // If the watchdog destroys a hung process, waitFor returns and the command counts as
            // failed unless its exit status is 0.
            val ec = p.waitFor()
            // Interrupting the sleeping watchdog makes its sleep throw, so it ends without
            // destroying a process that already finished; destroy then only closes its pipes.
            wd.interrupt()
            p.destroy()
            ec == 0
        } catch (e: Throwable) { false }
    }

    private fun run(ctx: Context) {
        // ผู้ใช้ตั้ง pwr_guard_off ไว้ → ข้าม enforcement ทั้งหมด.
        try {
            if (ctx.getSharedPreferences("zer0steam_tv", Context.MODE_PRIVATE)
                    .getBoolean("pwr_guard_off", false)) {
                log("skipped — pwr_guard_off=true"); return
            }
        } catch (e: Throwable) {}

        // isOwner is evaluated here only for the log; each setter checks it again itself.
        log("applyAlwaysOn start (deviceOwner=${isOwner(ctx)})")
        setGlobalAllowed(ctx, "stay_on_while_plugged_in", "7") // 1|2|4 = ac|usb|wireless
        // screen_off_timeout = backstop ของ STAY_ON → ตั้ง timeout 30 นาที (1800000ms).
        setSystem(ctx, "screen_off_timeout", "1800000")
        // low-power mode — ตั้งเป็น 0; ข้าม key ที่ ROM ไม่มี.
        setGlobalRaw(ctx, "low_power", "0")
        setGlobalRaw(ctx, "low_power_sticky", "0")
        setGlobalRaw(ctx, "low_power_standby_enabled", "0")
        exemptDoze(ctx)
        log("applyAlwaysOn done")
    }

    private fun setGlobalAllowed(ctx: Context, key: String, value: String) {
        // 1) Device Owner → setGlobalSetting
        if (isOwner(ctx)) {
            try {
                dpm(ctx)?.setGlobalSetting(admin(ctx), key, value)
                // The owner write is accepted only after the value reads back equal; a mismatch or
                // an exception falls through to the secure and su paths.
                if (readGlobal(ctx, key) == value) { log("$key=$value (owner)"); return }
            } catch (e: Throwable) {
            }
        }
        // 2) secure-settings grant → ContentResolver
        if (putSecureGlobal(ctx, key, value)) { log("$key=$value (secure)"); return }
        // 3) su backstop
        if (su("settings put global $key $value")) log("$key=$value (su)")
        else log("FAILED $key")
    }

    /**
     * เขียน key ที่อาจไม่มีบน ROM (เช่น low_power*): ข้ามถ้า ROM ไม่มี key หรือค่าตรงอยู่แล้ว,
     * ลอง secure-settings ก่อน แล้วค่อย su -c.
     */
    private fun setGlobalRaw(ctx: Context, key: String, value: String) {
        val cur = readGlobal(ctx, key)
        // A null read means the key is absent or unreadable, so nothing is written and no fallback
        // is tried.
        if (cur == null) { log("skip $key (ROM ไม่มีค่านี้)"); return }
        if (cur == value) { log("$key already $value"); return }
        if (putSecureGlobal(ctx, key, value)) { log("$key=$value (secure)"); return }
        if (su("settings put global $key $value")) log("$key=$value (su)")
        else log("FAILED $key")
    }

    private fun setSystem(ctx: Context, key: String, value: String) {
        if (isOwner(ctx)) {
            // Unlike the global path, the owner write here logs success without reading back, and
            // a non-owner goes straight to su with no ContentResolver step.
            try { dpm(ctx)?.setSystemSetting(admin(ctx), key, value); log("$key=$value (owner)"); return }
            catch (e: Throwable) {}
        }
        if (su("settings put system $key $value")) log("$key=$value (su)")
        else log("FAILED $key")
    }

    /** อ่าน Settings.Global เป็น string (null ถ้า ROM ไม่มี key). */
    private fun readGlobal(ctx: Context, key: String): String? =
        try { Settings.Global.getString(ctx.contentResolver, key)?.trim() } catch (e: Throwable) { null }

    /** put global ผ่าน ContentResolver — ผ่านเมื่อมี WRITE_SECURE_SETTINGS grant. verify read-back. */
    private fun putSecureGlobal(ctx: Context, key: String, value: String): Boolean = try {
        // The && short-circuits, so the read-back runs only when putString reported success, and
        // both must hold.
        Settings.Global.putString(ctx.contentResolver, key, value) &&
            readGlobal(ctx, key) == value
    } catch (e: Throwable) { false }

    private fun exemptDoze(ctx: Context) {
        val pkg = ctx.packageName
        try {
            val pm = ctx.getSystemService(PowerManager::class.java)
            // A null PowerManager or an exception falls through to the su whitelist attempt.
            if (pm != null && pm.isIgnoringBatteryOptimizations(pkg)) { log("doze: already exempt"); return }
        } catch (e: Throwable) {}
        if (su("dumpsys deviceidle whitelist +$pkg")) log("doze: whitelisted (su)")
        else log("doze: not exempt — grant ผ่าน adb: dumpsys deviceidle whitelist +$pkg")
    }
}
