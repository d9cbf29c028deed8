/*
 * Keeps the screen from switching itself off by forcing the secure setting attentive_timeout to
 * -1. When that setting cannot be written, it falls back to sending an empty key event through su.
 * A daemon thread repeats this every intervalMin minutes. attach supplies the context and
 * setIntervalMin changes the period, and both go through ensure, which starts, wakes or stops the
 * loop. The first overwritten value is kept in prefs and written back when the interval is set to
 * 0.
 */
package co.callevex.zer0steam.tv

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.provider.Settings
import android.util.Log
import kotlin.ranges.coerceIn

/**
 * KeepAlive — กันกล่องดับจอเอง
 *
 * สองชั้น:
 *   1) ชั้นหลัก: ตั้ง Settings.Secure "attentive_timeout" = -1
 *      → เขียนผ่าน device owner / Settings ตรง / su ตามลำดับ
 *      → เก็บค่าเดิมไว้ใน prefs — ตอนปิดโหมดจะคืนค่าเดิมให้
 *   2) ชั้น fallback: ถ้าเขียนไม่ได้ → poke ด้วย "su -c input keyevent 0"
 *
 * ข้าม poke ตอนที่ SleepController กำลังพักจออยู่
 *
 * ความถี่: intervalMin นาที (1..240), 0 = off, default = 5
 */
object KeepAlive {
    private const val TAG = "ZSKA"
    private const val PREFS = "zer0steam_tv"
    private const val KEY_ATTENTIVE = "attentive_timeout"
    private const val PREF_ORIG = "ka_orig_attentive" // ค่าเดิมก่อนเราเขียนทับ

    /**
     * running is the loop's exit condition, as is a newer worker. ensure clears it before
     * interrupting the worker so the loop ends instead of repeating.
     */
    @Volatile private var running = false
    @Volatile private var appCtx: Context? = null
    /**
     * Wall-clock milliseconds of the last loop pass, or 0 if none has run. It is shown by
     * statusJson.
     */
    @Volatile var lastRunAt = 0L
        private set
    @Volatile var lastState = "—"
        private set
    // ความถี่ที่กำลังใช้ (นาที) — 0 = off
    @Volatile private var intervalMin = 5
    /** สถานะสำหรับ endpoint debug — { min, state, at } */
    fun statusJson(): String =
        """{"min":$intervalMin,"state":"$lastState","at":$lastRunAt}"""

    @Volatile private var worker: Thread? = null

    private fun log(m: String) { try { Log.w(TAG, m) } catch (_: Throwable) {} }

    /** ผูก context + เริ่ม/ปรับ worker ตาม intervalMin ปัจจุบัน */
    fun attach(ctx: Context) {
        // Keeps the application context so the long-lived object does not hold the caller's
        // context.
        appCtx = ctx.applicationContext
        ensure()
    }

    /**
     * ตั้งความถี่ (นาที)
     * min>0 → ทำงานทุก N นาที (จำกัด 1..240), min<=0 → off
     * idempotent: ค่าเดิม = NOOP
     */
    fun setIntervalMin(min: Int) {
        // For example 0 or -3 become 0 (off), 500 becomes 240, and 3 stays 3.
        val next = if (min <= 0) 0 else min.coerceIn(1, 240)
        if (next == intervalMin) return
        intervalMin = next
        log("interval = ${next} min")
        ensure()
    }

    /** ให้ worker สอดคล้องกับ intervalMin — off → คืนค่าเดิม + หยุด, อื่น → รัน/ปลุกลูป */
    private fun ensure() {
        // Before attach nothing runs. The interval is still stored and is applied when attach
        // calls ensure.
        val ctx = appCtx ?: return
        if (intervalMin <= 0) {
            running = false
            worker?.interrupt(); worker = null
            try { restoreAutoOff(ctx) } catch (_: Throwable) {}
            log("off")
            return
        }
        // If a worker is alive, interrupting it cuts its sleep short while running stays true, so
        // it starts a new pass at once using the new interval.
        if (running && worker?.isAlive == true) { worker?.interrupt(); return }
        running = true
        val t = Thread({
            while (running && worker === Thread.currentThread()) {
                // The interval is read once per pass, so one pass always sleeps for the value it
                // started with.
                val mins = intervalMin
                if (mins <= 0) break // off ระหว่างรอ — loop ออกเอง (ensure คุมคืนค่า)
                var disabled = false
                try { disabled = disableAutoOff(ctx) } catch (_: Throwable) {}
                if (!disabled) poke(ctx) // ชั้น fallback เมื่อตั้งค่าไม่สำเร็จ
                lastRunAt = System.currentTimeMillis()
                val sleepMs = mins * 60_000L // พัก mins นาทีแล้ววนใหม่
                // An interrupt while running is still true skips the rest of the sleep and loops
                // again.
                try { Thread.sleep(sleepMs) } catch (_: InterruptedException) { if (!running) break }
            }
        }, "zs-keepalive").apply { isDaemon = true }
        worker = t; t.start()
        log("started (${intervalMin} min)")
    }

    // ── ชั้นหลัก: ปิด attentive screen timeout ──
    //   - ยังไม่มีคีย์ → เขียน -1
    //   - ไม่ใช่ -1 → เก็บค่าเดิม (ครั้งแรกเท่านั้น) แล้วเขียนทับเป็น -1
    //   - -1 อยู่แล้ว → ไม่ทำซ้ำ
    //   - เขียนไม่ได้ → คืน false ให้ใช้ poke แทน
    private fun disableAutoOff(ctx: Context): Boolean {
        // null means the key does not exist, or could not be read.
        val cur = readSecure(ctx, KEY_ATTENTIVE)
        if (cur == null) {
            if (writeSecure(ctx, KEY_ATTENTIVE, "-1")) {
                lastState = "off (สร้างคีย์ใหม่)"
                log("attentive_timeout = -1 (ยังไม่เคยมีคีย์ → เขียนใหม่สำเร็จ)")
                return true
            }
            lastState = "poke (เขียนคีย์ไม่ได้)"
            log("attentive_timeout: ไม่มีคีย์และเขียนไม่ติด → ใช้ poke fallback (ต้องมี su)")
            return false
        }
        // A value already at -1 is never saved as the original, and a previously saved original is
        // never replaced.
        if (cur != "-1") saveOrigOnce(ctx, cur) // เก็บค่าเดิม (ครั้งแรก)
        return if (cur == "-1") {
            lastState = "off (ตั้งไว้แล้ว)"; true
        } else if (writeSecure(ctx, KEY_ATTENTIVE, "-1")) {
            lastState = "off (เขียนทับค่า $cur)"
            log("attentive_timeout = -1 (ปิดดับเอง · ค่าเดิม $cur)")
            true
        } else {
            lastState = "poke (เขียนทับไม่ได้)"
            log("attentive_timeout เขียนไม่ติด (ค่าปัจจุบัน $cur) → ใช้ poke fallback")
            false
        }
    }

    // ตอนปิดโหมด — คืนค่า attentive_timeout เดิมที่เคยเขียนทับ (เฉพาะเมื่อยังเป็น -1 อยู่) แล้วลบค่าที่เก็บไว้
    private fun restoreAutoOff(ctx: Context) {
        // The saved value is written back only if the setting is still -1, so a value changed by
        // someone else is left alone. The saved copy is removed in every case.
        val orig = try {
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(PREF_ORIG, null)
        } catch (_: Throwable) { null }
        if (orig.isNullOrEmpty()) return
        if (readSecure(ctx, KEY_ATTENTIVE) == "-1") {
            if (writeSecure(ctx, KEY_ATTENTIVE, orig)) log("attentive_timeout คืนค่าเดิม = $orig")
        }
        try { ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(PREF_ORIG).apply() }
        catch (_: Throwable) {}
    }

    // เก็บค่าเดิมครั้งแรกเท่านั้น
    private fun saveOrigOnce(ctx: Context, v: String) {
        try {
            val pref = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            if (pref.getString(PREF_ORIG, null).isNullOrEmpty()) pref.edit().putString(PREF_ORIG, v).apply()
        } catch (_: Throwable) {}
    }

    private fun readSecure(ctx: Context, key: String): String? =
        try { Settings.Secure.getString(ctx.contentResolver, key)?.trim() } catch (_: Throwable) { null }

    // device owner → setSecureSetting → ลองเขียนตรง → su (ทุกทางตรวจอ่านกลับว่าค่าตรง)
    private fun writeSecure(ctx: Context, key: String, value: String): Boolean {
        // Tries device owner, then a direct Settings write, then su. Each path counts as success
        // only if reading the setting back gives the same value.
        if (isOwner(ctx)) {
            try {
                dpm(ctx)?.setSecureSetting(admin(ctx), key, value)
                if (readSecure(ctx, key) == value) return true
            } catch (_: Throwable) {}
        }
        try { if (Settings.Secure.putString(ctx.contentResolver, key, value) && readSecure(ctx, key) == value) return true } catch (_: Throwable) {}
        if (su("settings put secure $key $value") && readSecure(ctx, key) == value) return true
        return false
    }

    // ชั้น fallback: กดปุ่มเปล่า (keyevent 0) ผ่าน su ให้ระบบนับว่ามีการใช้งาน
    private fun poke(ctx: Context) {
        try {
            // When the active SleepController reports that it is sleeping, the poke is skipped so
            // the screen is not woken.
            val active = SleepController.active
            if (active != null && active.sleeping) {
                log("ข้าม poke: จอกำลังพักอยู่")
                return
            }
        } catch (_: Throwable) {}
        if (su("input keyevent 0")) {
            lastState = "poke ok"
            log("poke ok (fallback)")
        } else {
            lastState = "ใช้ไม่ได้กับกล่องนี้"
            log("poke ล้มเหลว (ไม่มี su + attentive_timeout เขียนไม่ได้ → ทีวีนี้ต้องตั้งกันดับในเมนูทีวีเอง)")
        }
    }

    private fun dpm(ctx: Context): DevicePolicyManager? =
        try { ctx.getSystemService(DevicePolicyManager::class.java) } catch (_: Throwable) { null }
    private fun admin(ctx: Context): ComponentName = ComponentName(ctx, KioskAdmin::class.java)

    private fun isOwner(ctx: Context): Boolean =
        try { dpm(ctx)?.isDeviceOwnerApp(ctx.packageName) == true } catch (_: Throwable) { false }

    // รัน "su -c <cmd>" มี guard 4 วินาที กันค้าง
    private fun su(cmd: String): Boolean {
        return try {
            val p = Runtime.getRuntime().exec(arrayOf("su", "-c", cmd))
            // The helper thread destroys the su process after 4 s, so waitFor returns instead of
            // blocking the worker forever.
            val killer = Thread { try { Thread.sleep(4_000); p.destroy() } catch (_: Throwable) {} }
            killer.isDaemon = true; killer.start()
            // The helper is interrupted once the process exits, so a finished process is not
            // destroyed by it; destroy then only closes its pipes. Only exit code 0 counts as
            // success.
            val code = p.waitFor(); killer.interrupt(); p.destroy()
            code == 0
        } catch (_: Throwable) { false }
    }
}
