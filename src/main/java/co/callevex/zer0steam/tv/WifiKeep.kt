/*
 * Keeps the box's WiFi link alive. A background daemon thread polls connectivity and escalates
 * recovery steps while the active network lacks validated internet. attach supplies the context,
 * and setFromPing changes the interval and reboot threshold. Both go through ensure, which starts,
 * wakes or stops the single worker. Each tick updates the shared volatile counters, picks one
 * action and publishes lastState and lastRunAt for statusJson.
 */
package co.callevex.zer0steam.tv

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.SystemClock
import android.util.Log

/**
 * WifiKeep — เฝ้า WiFi ของ "กล่อง" แล้วกลับมาต่อเอง/รีบูต เมื่อ offline
 *
 * เป็น watchdog ฝั่งกล่อง: เช็ค validated internet ทุก N วิ → หลุดก็ยิง
 * "re-associate" — เบา→หนัก:
 *   1) เปิด WiFi (ถ้า WiFi ถูกปิด)
 *   2) soft: disconnect+reconnect (ไม่สะบัดการ์ด)
 *   3) hard (miss ≥ 3, ห่างกัน > 60 วิ): toggle WiFi off→on
 *      — ถ้าสั่งตรงไม่ได้ fallback `svc wifi` ผ่าน `su -c`
 *   4) offline นานเกิน rebootMin (>0) → รีบูต (ต้องเป็น device-owner;
 *      rebootMin=0 เพื่อ "ไม่รีบูต")
 *
 * config มาทาง setFromPing(sec, rebootMin)   sec=0 ปิด watchdog
 */
object WifiKeep {
    private const val TAG = "ZSWIFIKEEP"
    private const val DEFAULT_SEC = 30

    @Volatile private var appCtx: Context? = null
    @Volatile private var intervalSec = DEFAULT_SEC
    @Volatile private var rebootMin = 0          // 0 = ไม่รีบูต
    @Volatile private var running = false
    @Volatile private var worker: Thread? = null

    // สถานะ
    @Volatile var lastRunAt = 0L                 // บีต watchdog ล่าสุด (wall ms)
        private set
    @Volatile var lastState = "—"
        private set

    @Volatile private var offlineSinceMs = 0L    // elapsedRealtime ตอนเริ่ม offline
    @Volatile private var misses = 0             // tick ที่ offline ติดกัน
    @Volatile private var lastActMs = 0L         // elapsedRealtime ครั้งแอ็กชันล่าสุด
    @Volatile private var lastToggleMs = 0L      // กันลั่น svc wifi toggle

    /**
     * miss is the count of consecutive offline ticks, and at is the wall-clock ms of the last
     * completed tick.
     */
    fun statusJson(): String =
        "{\"sec\":$intervalSec,\"rebootMin\":$rebootMin,\"miss\":$misses," +
            "\"state\":\"$lastState\",\"at\":$lastRunAt}"

    private fun log(m: String) { try { Log.w(TAG, m) } catch (_: Throwable) {} }

    /** ผูก application context แล้วเริ่ม watchdog */
    fun attach(ctx: Context) {
        appCtx = ctx.applicationContext
        ensure()
    }

    /** ค่าที่ยิงทะลุ */
    fun setFromPing(sec: Int, rebMin: Int) {
        // Zero or negative disables the watchdog, and other values are clamped. For example, sec=5
        // becomes 10, sec=7200 becomes 3600 and rebMin=2000 becomes 1440.
        val s = if (sec <= 0) 0 else sec.coerceIn(10, 3600)
        val r = rebMin.coerceIn(0, 24 * 60)
        // Repeated pings with unchanged values return here, so the worker is not interrupted on
        // every ping.
        if (s == intervalSec && r == rebootMin) return
        intervalSec = s
        rebootMin = r
        log("config sec=$s rebootMin=$r")
        ensure()
    }

    private fun ensure() {
        // Nothing starts until attach supplies a context; a config set earlier is applied at that
        // point.
        val ctx = appCtx ?: return
        if (intervalSec <= 0) {          // ปิด watchdog
            running = false
            worker?.interrupt()
            worker = null
            lastState = "off"
            return
        }
        // Interrupting the live worker cuts its sleep short, so it reads the new intervalSec right
        // away instead of after the old delay.
        if (running && worker?.isAlive == true) {
            worker?.interrupt()          // interval เปลี่ยน → ตื่น loop ใหม่
            return
        }
        running = true
        worker = Thread({
            while (running && worker === Thread.currentThread()) {
                // intervalSec is re-read on every pass, and a failing tick is swallowed, so one
                // exception never ends the loop.
                val sec = intervalSec
                if (sec <= 0) break
                try { tick(ctx) } catch (_: Throwable) {}
                lastRunAt = System.currentTimeMillis()
                val sleepMs = sec * 1000L
                // An interrupt while running is still true just starts the next pass early. Once
                // ensure has disabled the watchdog, running is false and the loop exits.
                try { Thread.sleep(sleepMs) } catch (_: InterruptedException) {
                    if (!running) break
                }
            }
        }, "zs-wifikeep").apply { isDaemon = true }
        worker?.start()
        log("started (${intervalSec}s)")
    }

    private fun tick(ctx: Context) {
        val cm = ctx.getSystemService(ConnectivityManager::class.java) ?: return
        // มี ethernet อยู่ = ปล่อยให้ LAN คุม (เฝ้าแต่ WiFi)
        if (hasTransport(cm, NetworkCapabilities.TRANSPORT_ETHERNET)) {
            reset()
            lastState = "eth (ปล่อย LAN คุม)"
            return
        }
        // Only the active network is checked, and it must be validated, so a captive portal or a
        // WiFi link without internet counts as offline.
        if (isValidatedOnline(cm)) {
            reset()
            lastState = "ok"
            return
        }
        // ── offline ──
        val now = SystemClock.elapsedRealtime()
        // Zero means "not offline". The first offline tick records its start in elapsedRealtime,
        // which wall-clock changes do not affect.
        if (offlineSinceMs == 0L) offlineSinceMs = now
        misses++
        val offlineSec = (now - offlineSinceMs) / 1000
        // หน่วง: ถ้ายังไม่ถึง ~2 tick ยอมให้ WiFi หาย/เชื่อมเอง ไม่แอ็กลั่น
        if (now - lastActMs < (intervalSec + 5) * 1000L && misses > 1) {
            lastState = "offline ${offlineSec}s (รอคูลดาวน์)"
            return
        }
        lastActMs = now
        when {
            // Returns right after enabling WiFi, so this tick skips the reboot check.
            !isWifiEnabled(ctx) -> {
                setWifi(ctx, true)
                lastState = "offline ${offlineSec}s → เปิด WiFi"
                log("wifi was OFF → enable")
                return
            }
            misses >= 3 && now - lastToggleMs > 60_000 -> {
                // re-associate แบบ driver-cycle: off → on
                lastToggleMs = now
                log("hard re-associate: toggle wifi off->on (miss=$misses)")
                setWifi(ctx, false)
                // This blocks the worker thread, so the next tick is delayed by the same 1.5 s.
                try { Thread.sleep(1500) } catch (_: Throwable) {}
                setWifi(ctx, true)
                lastState = "offline ${offlineSec}s → toggle WiFi"
            }
            else -> {
                softReconnect(ctx)
                lastState = "offline ${offlineSec}s → reconnect (miss=$misses)"
                log("soft reconnect (miss=$misses)")
            }
        }
        // offline นานเกิน → รีบูต (device-owner เท่านั้น)
        if (rebootMin > 0 && offlineSec >= rebootMin * 60L && isOwner(ctx)) {
            // The reboot check is reached only on ticks that took the toggle or reconnect path.
            // Cooldown ticks and WiFi-enable ticks never get here. With rebootMin=10, a reboot
            // needs offlineSec ≥ 600 plus device-owner status.
            log("offline ${offlineSec}s >= ${rebootMin}min → reboot (device owner)")
            lastState = "reboot (offline ${offlineSec}s)"
            try { dpm(ctx)?.reboot(admin(ctx)) } catch (_: Throwable) {}
        }
    }

    /**
     * Runs on every healthy tick. lastActMs and lastToggleMs are left as they are, so their
     * cooldowns still apply if the link drops again soon.
     */
    private fun reset() { misses = 0; offlineSinceMs = 0L }

    private fun hasTransport(cm: ConnectivityManager, t: Int): Boolean = try {
        // Every known network is scanned, not just the active one, so any Ethernet link suspends
        // WiFi recovery.
        cm.allNetworks.any { cm.getNetworkCapabilities(it)?.hasTransport(t) == true }
    } catch (_: Throwable) { false }

    /** ออนไลน์ "จริง" = transport ใดก็ได้ แต่ต้อง validated (มี internet
     *  capability + VALIDATED — captive/ไร้ internet ไม่นับ) */
    private fun isValidatedOnline(cm: ConnectivityManager): Boolean = try {
        val net = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(net) ?: return false
        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    } catch (_: Throwable) { false }

    @Suppress("DEPRECATION")
    private fun wm(ctx: Context): WifiManager? = try {
        ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
    } catch (_: Throwable) { null }

    @Suppress("DEPRECATION")
    private fun isWifiEnabled(ctx: Context): Boolean = try {
        wm(ctx)?.isWifiEnabled == true
    } catch (_: Throwable) { false }

    /** setWifiEnabled ตรง (API <29 แอพบังคับเองได้); fallback `svc wifi` */
    @Suppress("DEPRECATION")
    private fun setWifi(ctx: Context, on: Boolean) {
        val w = wm(ctx)
        try { if (w?.isWifiEnabled == on) return } catch (_: Throwable) {}
        try { w?.isWifiEnabled = on } catch (_: Throwable) {}
        // Re-reading the state shows whether the direct setter took effect; su is tried only if it
        // did not.
        try { if (w?.isWifiEnabled == on) return } catch (_: Throwable) {}
        su("svc wifi ${if (on) "enable" else "disable"}")
    }

    /** ไล่ reconnect SSID ที่เคยเซฟ โดยไม่สะบัดการ์ด */
    @Suppress("DEPRECATION")
    private fun softReconnect(ctx: Context) {
        // If no WifiManager is available, nothing is done.
        val w = wm(ctx) ?: return
        try { w.disconnect() } catch (_: Throwable) {}
        try { Thread.sleep(700) } catch (_: Throwable) {}
        try { w.reconnect() } catch (_: Throwable) {}
    }

    private fun dpm(ctx: Context): DevicePolicyManager? = try {
        ctx.getSystemService(DevicePolicyManager::class.java)
    } catch (_: Throwable) { null }

    private fun admin(ctx: Context) = ComponentName(ctx, KioskAdmin::class.java)

    private fun isOwner(ctx: Context): Boolean = try {
        dpm(ctx)?.isDeviceOwnerApp(ctx.packageName) == true
    } catch (_: Throwable) { false }

    /** รันผ่าน `su -c` (root) + watchdog ฆ่า 4 วิ แล้ว waitFor ขีดจำกัด */
    private fun su(cmd: String): Boolean {
        return try {
            val p = Runtime.getRuntime().exec(arrayOf("su", "-c", cmd))
            val killer = Thread {
                try { Thread.sleep(4000); p.destroy() } catch (_: Throwable) {}
            }.apply { isDaemon = true; start() }
            // waitFor blocks until the command exits or the killer thread destroys it after 4 s. A
            // nonzero exit, a killed process or any exception, such as su being absent, gives
            // false.
            val code = p.waitFor()
            killer.interrupt()
            code == 0
        } catch (_: Throwable) { false }
    }
}
