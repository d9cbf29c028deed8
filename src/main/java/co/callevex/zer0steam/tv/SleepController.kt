/*
 * Puts a kiosk TV to sleep and brings it back. A server request, a test or the host records a wake
 * time, then enter() mutes audio, dims the UI, picks the strongest blanking level through deep()
 * and arms a main-thread timer plus AlarmManager alarms, then tries to cut the backlight through a
 * root shell on a background thread. The timer or an alarm ends in wake(), which flips the shared
 * sleeping flag first, cancels timers and alarms, releases network locks, puts back the settings
 * deep() saved and forces the screen on with retries. A persisted sleep mark, set before deep
 * sleep and cleared 90s after a confirmed wake, lets bootRestore() count crashes and switch deep
 * sleep off after two. State is volatile because it is touched both on the main looper and on
 * short-lived daemon threads.
 */
package co.callevex.zer0steam.tv

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.app.admin.DeviceAdminInfo
import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.view.WindowManager
import java.io.File

/**
 * Sleep control: blanks the panel at the strongest level available and wakes it
 * again on a timer, an alarm or a server request.
 *
 * Levels, strongest applicable first:
 *   1. Backlight bl_power   — kernel backlight power node, written through `su -c`.
 *   2. lockNow()            — Device Admin lock; needs Device Owner.
 *   3. screen_off_timeout=15000 — fallback when lockNow fails or is skipped.
 *   4. dim                  — UI dim only.
 */
class SleepController(
    private val act: Activity,
    private val onDim: (Boolean) -> Unit,   // false = exit dim
    private val onKeepAwake: () -> Unit,
    private val onWoke: () -> Unit,
) {
    companion object {
        /**
         * 14 hours in ms (14 × 3,600,000 = 50,400,000). A single sleep never lasts longer than
         * this, and it is also the delay used when no wake time is set.
         */
        const val CAP_MS = 14 * 3600 * 1000L
        /**
         * 30 minutes in ms. It is written as screen_off_timeout when the stored value is missing
         * or below one minute.
         */
        private const val SAFE_TIMEOUT = "1800000"
        private const val TAG = "ZSSLEEP"
        /**
         * Action carried by both alarm PendingIntents and matched by the alarmRx filter.
         */
        private val WAKE_ACTION = "co.callevex.zer0steam.tv.SLEEP_WAKE"
        /**
         * Shared volatile reference readable from any thread; this class itself never assigns it.
         */
        @JvmStatic @Volatile var active: SleepController? = null
    }

    /**
     * Settings, window and alarm work is posted here, so it runs on the main looper whichever
     * thread called request() or wake().
     */
    private val ui = Handler(Looper.getMainLooper())
    /**
     * Read by background backlight threads and posted runnables, hence volatile; wake() clears it
     * before doing anything else.
     */
    @Volatile var sleeping = false
        private set
    /**
     * Epoch ms to be awake by; 0 means no wake time. In that case arm() uses CAP_MS and enter()
     * takes the network locks.
     */
    @Volatile private var wakeAtMs = 0L
    /**
     * Current blanking level: none, dim, timeout, deep or backlight. wake() resets it to none,
     * while lastLevel keeps the last level reached for capsJson().
     */
    @Volatile var level = "none"
        private set
    @Volatile var lastLevel = "—"
        private set
    /**
     * Until this epoch ms, serverRequest() drops both sleep and wake calls; only test() sets it.
     */
    @Volatile private var manualHoldUntil = 0L
    private val prefs: Prefs by lazy { Prefs(act) }
    /**
     * Null when the lookup throws. Then deep() reports dim, and restore() and the Device Owner
     * part of bootRestore() do nothing.
     */
    private fun dpm(): DevicePolicyManager? = try { act.getSystemService(DevicePolicyManager::class.java) } catch (_: Throwable) { null }
    private fun admin() = ComponentName(act, KioskAdmin::class.java)
    private fun isOwner() = try { dpm()?.isDeviceOwnerApp(act.packageName) == true } catch (_: Throwable) { false }
    private fun hasForceLock() = try { dpm()?.hasGrantedPolicy(admin(), DeviceAdminInfo.USES_POLICY_FORCE_LOCK) == true } catch (_: Throwable) { false }

    init { // best effort: failures here must not stop construction
        try { PowerGuard.applyAlwaysOn(act) } catch (_: Throwable) {}
        try { KeepAlive.attach(act) } catch (_: Throwable) {}
    }

    /**
     * Affects only the music stream. API 23+ uses adjustStreamVolume with mute or unmute and flags
     * 0 (no volume UI); older versions use setStreamMute.
     */
    private fun muteAll(m: Boolean) {
        try { (act.getSystemService(Context.AUDIO_SERVICE) as? AudioManager)?.let { am ->
            if (Build.VERSION.SDK_INT >= 23) am.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                if (m) AudioManager.ADJUST_MUTE else AudioManager.ADJUST_UNMUTE, 0)
            else @Suppress("DEPRECATION") am.setStreamMute(AudioManager.STREAM_MUSIC, m)
        } } catch (_: Throwable) {}
    }
    /**
     * Returns -1 when the setting is missing, non-numeric or unreadable. The range checks in
     * bootRestore(), deep() and restore() then leave it alone or fall back to SAFE_TIMEOUT.
     */
    private fun sysInt(k: String): Long = try {
        Settings.System.getString(act.contentResolver, k)?.trim()?.toLongOrNull() ?: -1L } catch (_: Throwable) { -1L }
    // Backlight node directory: first /sys/class/backlight entry that has a bl_power file.
    private val blDir: String? by lazy {
        try {
            // Resolved once on first access. If no node exists then, blDir stays null for the
            // controller's life and every backlight step is skipped.
            File("/sys/class/backlight").listFiles()?.firstOrNull { File(it, "bl_power").exists() }?.absolutePath
        } catch (_: Throwable) { null }
    }
    fun blCap(): Boolean = blDir != null
    /**
     * Result of the last backlight-off attempt: null until enter() tries, then true or false.
     * capsJson() reports it as blSu.
     */
    @Volatile var blSuOk: Boolean? = null
        private set
    /**
     * Recomputed on each enter(). When true, canDeep() turns false and awakeTick keeps the window
     * awake instead.
     */
    @Volatile private var forceDim = false
    /**
     * How armAlarm() last scheduled: alarmClock, idle, exact, inexact or fail. lastArmAt is the
     * target time, reset to 0 by cancelAlarm().
     */
    @Volatile var lastArmHow = "—"
        private set
    @Volatile var lastArmAt = 0L
        private set

    /** Runs a command through `su -c`; the process is destroyed after 4s. True on exit code 0. */
    private fun suExec(cmd: String): Boolean = try {
        // The array form hands the whole command to su -c as one argument, so the redirect inside
        // it is run by the root shell.
        val p = Runtime.getRuntime().exec(arrayOf("su", "-c", cmd))
        // waitFor() blocks the caller. This daemon thread destroys the process after 4s, so a hung
        // or prompting su cannot block forever.
        val watchdog = Thread {
            try { Thread.sleep(4000L); p.destroy() } catch (_: Throwable) {}
        }.apply { isDaemon = true }
        watchdog.start()
        val code = p.waitFor()
        // Wakes the sleeping watchdog early; its catch swallows the interrupt, so a process that
        // already finished is not destroyed by it; destroy then only closes its pipes.
        watchdog.interrupt()
        p.destroy()
        code == 0
    } catch (_: Throwable) { false }

    /** Writes bl_power (4 = off, 0 = on) and reads it back to verify. */
    private fun blSet(off: Boolean): Boolean {
        val dir = blDir ?: return false
        val v = if (off) "4" else "0"
        if (!suExec("echo $v > $dir/bl_power")) return false
        // Compares the node's trimmed contents with the written value. If the node can't be read
        // back, the write counts as successful.
        return try { File("$dir/bl_power").readText().trim() == v } catch (_: Throwable) { true }
    }

    /** Turns the backlight back on off the main thread, with one retry after 2s. */
    private fun blRestoreAsync(tag: String) {
        if (blDir == null) return
        Thread {
            // Runs on its own daemon thread because each suExec can block up to 4s. The worst case
            // is about 10s (4 + 2 + 4).
            var ok = blSet(false)
            if (!ok) {
                try { Thread.sleep(2000L) } catch (_: Throwable) {}
                ok = blSet(false)
            }
            Log.w(TAG, "backlight ON ($tag) ok=$ok")
        }.apply { isDaemon = true }.start()
    }

    // screen = backlight/dim only while the device itself stays awake.
    @Volatile var screenOnlyMode = false
        private set
    /**
     * Does nothing when the mode is unchanged. Turning screen mode on mid-sleep at level deep or
     * timeout puts settings back, turns the screen on, dims the UI and relabels the level as dim,
     * then restarts awakeTick. Turning it off only stops the tick.
     */
    fun setScreenOnly(on: Boolean) { if (screenOnlyMode == on) return
        screenOnlyMode = on
        Log.w(TAG, "sleepMode = ${if (on) "screen (ปิดแค่จอ · ทีวีตื่นตลอด)" else "deep (หลับจริง)"}")
        if (on && sleeping) ui.post { // switch applies mid-sleep
            if (level == "deep" || level == "timeout") { restore(); wakeScreen()
                try { onDim(true) } catch (_: Throwable) {}
                level = "dim"; lastLevel = "dim" }
            // Removing before posting ensures only one awakeTick chain runs.
            ui.removeCallbacks(awakeTick); ui.post(awakeTick) }
        if (!on) ui.removeCallbacks(awakeTick)
    }
    // deepnet = screen off but still online: holds a WakeLock + WifiLock while asleep
    // and skips lockNow in deep().
    @Volatile var netAwakeMode = false
        private set
    private var cpuLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null
    fun setNetAwake(on: Boolean) {
        if (netAwakeMode == on) return
        netAwakeMode = on
        Log.w(TAG, "sleepMode = ${if (on) "deepnet (ดับจอ แต่ยังออนไลน์)" else "deep/screen"}")
        // The locks are taken here only when already asleep; otherwise enter() takes them. Turning
        // the mode off releases them whatever the sleep state.
        if (on && sleeping) netLocks(true)   // already asleep → take the locks now
        if (!on) netLocks(false)
    }
    private fun netLocks(on: Boolean) {
        if (on) {
            try {
                // A held lock is reused and a missing or released one is replaced, so repeated
                // calls never stack locks.
                if (cpuLock == null || cpuLock?.isHeld != true) {
                    val pm = act.getSystemService(PowerManager::class.java)
                    // Not reference-counted, so a single release() frees it however many acquires
                    // happened.
                    cpuLock = pm?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zer0steam:deepnet")
                        ?.apply { setReferenceCounted(false); acquire() } // no timeout → released explicitly
                }
            } catch (t: Throwable) { Log.w(TAG, "deepnet cpuLock failed: $t") }
            try {
                if (wifiLock == null || wifiLock?.isHeld != true) {
                    val wm = act.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
                    // Full high-performance WiFi lock from the application context, also not
                    // reference-counted.
                    wifiLock = wm?.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "zer0steam:deepnet")
                        ?.apply { setReferenceCounted(false); acquire() }
                }
            } catch (t: Throwable) { Log.w(TAG, "deepnet wifiLock failed: $t") }
            // Reports the actual held state, since either acquire may have failed inside its
            // catch.
            val cpuOk = cpuLock?.isHeld == true; val wifiOk = wifiLock?.isHeld == true
            Log.w(TAG, "deepnet locks ON cpu=$cpuOk wifi=$wifiOk · dozeExempt=${dozeExempt()}" +
                if (dozeExempt()) "" else " ‼ ไม่ได้ยกเว้น Doze เน็ตอาจถูกดองเป็นช่วง")
        } else {
            try { if (cpuLock?.isHeld == true) cpuLock?.release() } catch (_: Throwable) {}
            try { if (wifiLock?.isHeld == true) wifiLock?.release() } catch (_: Throwable) {}
            // Nulled so the next netLocks(true) creates fresh locks.
            cpuLock = null; wifiLock = null
        }
    }

    /** Self-report of capabilities and sleep state as JSON. */
    fun capsJson() = "{\"owner\":${isOwner()},\"forceLock\":${hasForceLock()},\"deep\":${canDeep()}," +
        "\"sleeping\":$sleeping,\"level\":\"$level\",\"lastLevel\":\"$lastLevel\"," +
        "\"crashes\":${try { prefs.sleepCrashes } catch (_: Throwable) { 0 }},\"deepOff\":${try { prefs.sleepDeepOff } catch (_: Throwable) { false }}," +
        "\"bl\":${blCap()},\"blSu\":${blSuOk?.toString() ?: "null"},\"exact\":${canExact()},\"doze\":${dozeExempt()}," +
        "\"armAt\":$lastArmAt,\"armHow\":\"$lastArmHow\",\"screenOnly\":$screenOnlyMode,\"netAwake\":$netAwakeMode," +
        "\"netLocks\":\"${if (cpuLock?.isHeld == true) "cpu" else "-"}+${if (wifiLock?.isHeld == true) "wifi" else "-"}\",\"forceDim\":$forceDim," +
        "\"ka\":${try { KeepAlive.statusJson() } catch (_: Throwable) { "null" }}}"

    /** Startup recovery: undoes what an interrupted sleep may have left behind and
     *  re-applies the Device Owner settings. */
    fun bootRestore() {
        // backlight may still be off after a crash/reboot → force it on, async
        blRestoreAsync("boot")
        // a set sleep mark means the process died while asleep: count it, two strikes disable deep sleep
        try {
            // For example, the first crash while asleep makes the count 1. The second makes it 2,
            // turns deep sleep off and records when.
            if (prefs.sleepMark) {
                prefs.sleepMark = false; prefs.sleepCrashes = prefs.sleepCrashes + 1
                Log.w(TAG, "rebooted while sleeping — count=${prefs.sleepCrashes}")
                if (prefs.sleepCrashes >= 2 && !prefs.sleepDeepOff) {
                    prefs.sleepDeepOff = true; prefs.sleepDeepOffAt = System.currentTimeMillis()
                    Log.w(TAG, "deep sleep DISABLED for this device (ROM crashes on suspend)")
                }
            }
        } catch (_: Throwable) {}
        // 7-day cool-down: re-allow one deep-sleep trial (counter resets to 1)
        try {
            // After 7 days (604,800,000 ms) deep sleep comes back with the count at 1, so one more
            // crash reaches 2 and disables it again. Earlier boots leave it off.
            if (prefs.sleepDeepOff && prefs.sleepDeepOffAt > 0L &&
                System.currentTimeMillis() - prefs.sleepDeepOffAt > 7L * 86_400_000L) {
                prefs.sleepDeepOff = false; prefs.sleepCrashes = 1; prefs.sleepDeepOffAt = 0L
                Log.w(TAG, "deep sleep re-trial after 7d cooldown (one strike left)")
            }
        } catch (_: Throwable) {}
        // The repairs below run only with a policy manager and Device Owner status; the crash
        // counting above runs regardless.
        val d = dpm() ?: return
        if (!isOwner()) return
        val a = admin()
        // 0 removes this admin's limit on time to lock.
        try { d.setMaximumTimeToLock(a, 0) } catch (_: Throwable) {}
        if (Build.VERSION.SDK_INT >= 28) {
            try { val cur = sysInt("screen_off_timeout")
                // For example, -1 (unreadable) or 120000 stay as they are. 15000, the value deep()
                // writes, becomes 30 minutes.
                if (cur in 1L..<60_000L) d.setSystemSetting(a, "screen_off_timeout", SAFE_TIMEOUT) // only repair sub-minute values
            } catch (_: Throwable) {}
            try { val b = sysInt("screen_brightness")
                // Brightness 0 to 8 is raised to 160; -1 (unreadable) is outside the range and
                // left alone.
                if (b in 0..8L) d.setSystemSetting(a, "screen_brightness", "160") // repair near-zero brightness
            } catch (_: Throwable) {} }
        try { d.setKeyguardDisabled(a, true) } catch (_: Throwable) {}
        muteAll(false)
        try { keepNetInStandby() } catch (_: Throwable) {}
        Log.w(TAG, "bootRestore done")
    }

    /** wakeAt = ms epoch to be awake again, 0 = no wake time. */
    fun request(sleep: Boolean, wakeAt: Long) {
        // A sleep request while already sleeping only updates wakeAtMs and re-arms, keeping the
        // current level. A negative wakeAt is stored as 0.
        if (sleep) { wakeAtMs = if (wakeAt > 0) wakeAt else 0L; if (!sleeping) enter() else ui.post { arm() } }
        else if (sleeping) wake("server")
    }

    /** One-shot test sleep of [sec] seconds (5..600); server requests are ignored until it ends. */
    fun test(sec: Int) {
        val s = sec.coerceIn(5, 600)
        // For example, sec=3 is raised to 5, so the device wakes in 5s and server requests stay
        // blocked for 10s. The extra 5s covers the wake itself.
        manualHoldUntil = System.currentTimeMillis() + (s + 5) * 1000L
        request(true, System.currentTimeMillis() + s * 1000L)
    }
    /** Server-driven request; ignored while a test sleep is running. */
    fun serverRequest(sleep: Boolean, wakeAt: Long) {
        // Wake requests are dropped too, so the server cannot end a test sleep early.
        if (System.currentTimeMillis() < manualHoldUntil) return
        request(sleep, wakeAt)
    }
    fun serverRequest(sleep: Boolean, wakeAt: Long, mode: String) {
        // "screen" sets screen-only mode, "deepnet" sets net-awake mode, and anything else clears
        // both. The modes are switched before the request, so enter() sees them.
        setScreenOnly(mode == "screen"); setNetAwake(mode == "deepnet"); serverRequest(sleep, wakeAt)
    }

    /** Manual recovery: clears the sleep mark, unmutes, turns the backlight on, drops the
     *  deepnet locks, restores the saved settings and unregisters the alarm receiver. */
    fun restoreNow() {
        // Each step is wrapped separately, so one failure doesn't skip the rest.
        try { prefs.sleepMark = false } catch (_: Throwable) {}
        try { muteAll(false) } catch (_: Throwable) {}
        try { blRestoreAsync("restoreNow") } catch (_: Throwable) {}
        try { netLocks(false) } catch (_: Throwable) {}
        try { restore() } catch (_: Throwable) {}
        try { if (rxOn) { act.unregisterReceiver(alarmRx); rxOn = false } } catch (_: Throwable) {}
    }

    private fun enter() {
        // Set synchronously, before the posted work, so a second request() arriving first re-arms
        // instead of entering again.
        sleeping = true
        // without exact alarms and a Doze exemption the wake may never come → dim only
        forceDim = !screenOnlyMode && !netAwakeMode && !(canExact() && dozeExempt())
        if (forceDim) Log.w(TAG, "‼ ไม่หลับลึก: ปลุกกลับไม่ได้แน่ (${wakeSafety()}) → จอดำแทน · " +
            "แก้ได้ด้วย adb: dumpsys deviceidle whitelist +${act.packageName}")
        ui.post {
            muteAll(true)
            try { onDim(true) } catch (_: Throwable) {}
            // screen-only/forced dim keeps the window awake with a periodic poke
            if (screenOnlyMode || forceDim) { ui.removeCallbacks(awakeTick); ui.post(awakeTick) }
            // Locks are taken in net-awake mode and also for an open-ended sleep (wakeAtMs 0).
            if (netAwakeMode || wakeAtMs == 0L) netLocks(true)
            try { keepNetInStandby() } catch (_: Throwable) {}
            if (canDeep()) { try { prefs.sleepMark = true } catch (_: Throwable) {} } // crash while set ⇒ counted at next boot
            // deep() runs after the mark is set, so a crash during lockNow or suspend is still
            // counted at the next boot.
            level = deep()
            lastLevel = level
            // Dim does not suspend the device, so the mark is withdrawn.
            if (level == "dim") { try { prefs.sleepMark = false } catch (_: Throwable) {} }
            arm()
            Log.w(TAG, "sleep level=$level wakeAt=$wakeAtMs")
            // Backlight OFF via root shell, verified, off the main thread.
            if (blDir != null) Thread {
                val ok = blSet(true); blSuOk = ok
                if (ok) { if (sleeping) { level = "backlight"; lastLevel = "backlight"; Log.w(TAG, "backlight OFF via su") } else blSet(false) }
                else Log.w(TAG, "backlight ctl unavailable (su/node) — คงระดับ $level")
            }.apply { isDaemon = true }.start()
        }
    }

    /**
     * Returns the level reached. It clears keep-screen-on and stay-on-while-plugged-in so the
     * panel may turn off, then calls lockNow. In net-awake mode, or if lockNow throws, it shortens
     * screen_off_timeout instead (API 28+). Otherwise it reports dim, leaving saved values for
     * restore().
     */
    private fun deep(): String {
        val d = dpm() ?: return "dim"
        if (!canDeep()) return "dim"
        val a = admin()
        try { act.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) } catch (_: Throwable) {}
        try { // remember and clear stay-on-while-plugged-in
            // Saved only if nothing is saved yet, and restore() nulls it. A repeated deep() before
            // restore therefore never overwrites the original with the 0 written below.
            if (savedStayOn == null)
                savedStayOn = Settings.Global.getString(act.contentResolver, Settings.Global.STAY_ON_WHILE_PLUGGED_IN) ?: "0"
            d.setGlobalSetting(a, Settings.Global.STAY_ON_WHILE_PLUGGED_IN, "0")
        } catch (_: Throwable) {}
        try { d.setKeyguardDisabled(a, true) } catch (_: Throwable) {}
        ensureCec(d, a)
        if (!netAwakeMode) {
            try { d.lockNow(); Log.w(TAG, "lockNow ok"); return "deep" }
            catch (t: Throwable) { Log.w(TAG, "lockNow failed: $t") }
        } else {
            Log.w(TAG, "deepnet: ข้าม lockNow ตั้งใจ → ใช้เส้นทาง timeout เพื่อไม่ให้ ROM ตัดเน็ต")
        }
        try { // fallback: screen_off_timeout=15s, previous value saved for restore()
            if (Build.VERSION.SDK_INT >= 28) {
                // A stored timeout under one minute, or an unreadable one, is not kept as the
                // value to return to; 30 minutes is saved instead. For example, 600000 is saved as
                // is, and 15000 becomes 1800000.
                if (savedTimeout == null) { val t = sysInt("screen_off_timeout")
                    savedTimeout = if (t >= 60_000L) t.toString() else SAFE_TIMEOUT }
                // The screen then turns off after 15s without input.
                d.setSystemSetting(a, "screen_off_timeout", "15000")
                Log.w(TAG, "fallback: screen_off_timeout=15000"); return "timeout"
            }
        } catch (t: Throwable) { Log.w(TAG, "timeout fallback failed: $t") }
        // Below API 28 there is no timeout fallback.
        return "dim"
    }
    /** Keeps the network up in standby: low_power_standby_enabled=0, wifi_sleep_policy=2 (never). */
    fun keepNetInStandby() {
        val lps = try { Settings.Global.getString(act.contentResolver, "low_power_standby_enabled") } catch (_: Throwable) { null }
        // Both putGlobal writes happen while this log string is built. Applying and logging are
        // one step, so dropping the log would drop the writes.
        Log.w(TAG, "keepNetInStandby: lowPowerStandby $lps → ${if (putGlobal("low_power_standby_enabled", "0"))"0" else "เขียนไม่ได้"} · wifiSleepPolicy=${if (putGlobal("wifi_sleep_policy", "2")) "never" else "เขียนไม่ได้"} · dozeExempt=${dozeExempt()}${if (dozeExempt()) "" else " ‼ ต้องสั่ง adb: dumpsys deviceidle whitelist +${act.packageName}"}")
    }
    /** Direct Settings.Global write first, Device Owner setGlobalSetting as fallback. */
    private fun putGlobal(k: String, v: String): Boolean = try {
        // A direct Settings.Global write throws without WRITE_SECURE_SETTINGS. The Device Owner
        // call is the fallback, and it returns false when there is no policy manager.
        Settings.Global.putString(act.contentResolver, k, v); true
    } catch (_: Throwable) { try { dpm()?.let { it.setGlobalSetting(admin(), k, v); true } ?: false } catch (_: Throwable) { false } }
    /** HDMI-CEC: enabled + auto device off; direct write, Device Owner as fallback. */
    private fun ensureCec(d: DevicePolicyManager, a: ComponentName) {
        // Each key is handled on its own. Only values other than 1 are rewritten, and a failure on
        // one key doesn't stop the other.
        for (k in arrayOf("hdmi_control_enabled", "hdmi_control_auto_device_off_enabled")) {
            try { if (Settings.Global.getString(act.contentResolver, k) != "1")
                try { Settings.Global.putString(act.contentResolver, k, "1") }
                catch (_: Throwable) { d.setGlobalSetting(a, k, "1") } } catch (_: Throwable) {}
        }
    }

    /** Deep sleep needs Device Owner, deep sleep not disabled after crashes, and neither
     *  screen-only nor forced-dim mode. */
    fun canDeep(): Boolean = isOwner() && !prefs.sleepDeepOff && !screenOnlyMode && !forceDim
    /** exact=false → the wake alarm can land late or not at all. */
    fun canExact(): Boolean = try {
        // Before API 31 exact alarms need no permission, so the result is true.
        if (Build.VERSION.SDK_INT >= 31) { val am = act.getSystemService(AlarmManager::class.java); am != null && am.canScheduleExactAlarms() } else true
    } catch (_: Throwable) { false }
    /**
     * Below API 23 there is no Doze, so it counts as exempt.
     */
    fun dozeExempt(): Boolean = try { Build.VERSION.SDK_INT < 23 || act.getSystemService(PowerManager::class.java)?.isIgnoringBatteryOptimizations(act.packageName) == true } catch (_: Throwable) { false }
    fun wakeSafety(): String = "exact=${canExact()} doze=${dozeExempt()}"

    /** Arms the wake timer, alarm and nudge: at wakeAt, capped at CAP_MS, at least 3s ahead. */
    private fun arm() { ui.removeCallbacks(capRun)
        val n = System.currentTimeMillis(); val toWake = if (wakeAtMs > 0) wakeAtMs - n else CAP_MS
        var delayMs = if (toWake < CAP_MS) toWake else CAP_MS
        if (delayMs < 3000L) delayMs = 3000L
        ui.postDelayed(capRun, delayMs)
        armAlarm(n + delayMs); armNudge(n) }

    /** Broadcast PendingIntent for WakeReceiver. */
    private fun alarmPi(id: Int = 7311): PendingIntent? = try {
        // FLAG_IMMUTABLE from API 23. UPDATE_CURRENT refreshes an existing PendingIntent with the
        // same request code rather than making a new one.
        val f = if (Build.VERSION.SDK_INT >= 23) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT
        // Request codes 7311 (main) and 7312 (nudge) keep the two alarms apart, so neither
        // replaces the other, and cancelAlarm() cancels both.
        PendingIntent.getBroadcast(act.applicationContext, id,
            Intent(act.applicationContext, WakeReceiver::class.java).setAction(WAKE_ACTION), f) } catch (_: Throwable) { null }

    /** Extra alarm 10 minutes ahead; cancelled together with the main one. */
    private fun armNudge(n: Long) { try {
        val am = act.getSystemService(AlarmManager::class.java) ?: return
        val pi = alarmPi(7312) ?: return
        // Always 10 minutes after arm time, whatever the wake time. Each arm() replaces the
        // previous nudge.
        val at = n + 600_000L
        try { if (Build.VERSION.SDK_INT >= 23) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
              else am.set(AlarmManager.RTC_WAKEUP, at, pi) }
        catch (_: Throwable) { am.set(AlarmManager.RTC_WAKEUP, at, pi) }
    } catch (_: Throwable) {} }

    /**
     * Values to put back on wake. Only deep() sets them and restore() clears them; null means
     * nothing is saved.
     */
    private var savedStayOn: String? = null
    private var savedTimeout: String? = null
    /**
     * Ignores WAKE_ACTION broadcasts when not sleeping.
     */
    private val alarmRx = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) { if (sleeping) alarmFired("alarm") }
    }
    /**
     * Guards alarmRx so it is registered at most once at a time; restoreNow unregisters it.
     */
    private var rxOn = false
    /** Wake alarm: alarm clock when exact alarms are allowed, else idle-exact, else inexact. */
    private fun armAlarm(atMs: Long) { try {
        // API 33+ requires an explicit export flag; not-exported limits the receiver to this app's
        // broadcasts.
        if (!rxOn) { try { if (Build.VERSION.SDK_INT >= 33) act.registerReceiver(alarmRx, IntentFilter(WAKE_ACTION), Context.RECEIVER_NOT_EXPORTED) else act.registerReceiver(alarmRx, IntentFilter(WAKE_ACTION)); rxOn = true } catch (_: Throwable) {} }
        val am = act.getSystemService(AlarmManager::class.java) ?: return
        val pi = alarmPi() ?: return
        lastArmAt = atMs
        // setAlarmClock is tried first when exact alarms are allowed. On failure it falls to
        // idle-exact, or plain exact below API 23, and finally to inexact.
        if (canExact()) {
            try { am.setAlarmClock(AlarmManager.AlarmClockInfo(atMs, pi), pi); lastArmHow = "alarmClock"
                Log.w(TAG, "armAlarm: setAlarmClock at=$atMs (in ${(atMs - System.currentTimeMillis())/1000}s)")
                return } catch (t: Throwable) { Log.w(TAG, "setAlarmClock failed: $t") }
        }
        try { if (Build.VERSION.SDK_INT >= 23) { am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMs, pi); lastArmHow = "idle" }
              else { am.setExact(AlarmManager.RTC_WAKEUP, atMs, pi); lastArmHow = "exact" }
            Log.w(TAG, "armAlarm: $lastArmHow at=$atMs") }
        catch (_: Throwable) { am.set(AlarmManager.RTC_WAKEUP, atMs, pi); lastArmHow = "inexact"; Log.w(TAG, "armAlarm: inexact (ไม่มีสิทธิ์ exact alarm — Doze ดองได้) at=$atMs") }
    } catch (t: Throwable) { lastArmHow = "fail"; Log.w(TAG, "armAlarm failed: $t") } }

    /** Wakes when the alarm is at most 30s early; otherwise re-arms. */
    fun alarmFired(why: String) { if (!sleeping) return
        val n = System.currentTimeMillis()
        if (wakeAtMs > 0 && n < wakeAtMs - 30_000L) { Log.w(TAG, "alarmFired($why): ยังไม่ถึงเวลา เหลือ ${(wakeAtMs - n)/1000}s → ตั้งนัดใหม่"); ui.post { arm() }; return }
        wake(why) }

    private fun cancelAlarm() { try {
        val am = act.getSystemService(AlarmManager::class.java) ?: return
        alarmPi(7311)?.let { am.cancel(it) }
        alarmPi(7312)?.let { am.cancel(it) }
        // Marks nothing as armed in capsJson().
        lastArmAt = 0
    } catch (_: Throwable) {} }

    fun wake(why: String) {
        if (!sleeping) return
        sleeping = false   // flip first: a late alarm then sees not-sleeping and returns
        level = "none"
        // clear the crash-suspect mark only after staying awake for 90s
        ui.postDelayed({ if (!sleeping) try { prefs.sleepMark = false
            Log.w(TAG, "wake verified — mark cleared") } catch (_: Throwable) {} }, 90_000L)
        // Both runnables are removed so neither capRun nor awakeTick fires after the wake.
        ui.removeCallbacks(capRun)
        ui.removeCallbacks(awakeTick)
        netLocks(false)   // release deepnet CPU/WiFi lock
        cancelAlarm()
        blRestoreAsync("wake")
        // Settings, screen and callbacks run on the main thread. onWoke follows 1.5s later, after
        // the screen has been asked to turn on.
        ui.post {
            Log.w(TAG, "wake reason=$why")
            muteAll(false)
            restore()
            wakeScreen()
            try { onDim(false) } catch (_: Throwable) {}
            try { onKeepAwake() } catch (_: Throwable) {}
            verifyAwake(3)     // recheck every 3s, retry wake while the screen is still off
            ui.postDelayed({ try { onWoke() } catch (_: Throwable) {} }, 1500L)
        }
    }

    /** Turns the screen on: bright wake lock (10s), show-when-locked/turn-screen-on,
     *  keep-screen-on and bringing MainActivity to the front. */
    private fun wakeScreen() {
        try { val pm = act.getSystemService(PowerManager::class.java)
            if (pm != null) { @Suppress("DEPRECATION")
                // ACQUIRE_CAUSES_WAKEUP turns the screen on. The 10s timeout and the 8s release
                // bound the hold, and ON_AFTER_RELEASE keeps the screen on briefly after release.
                val wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP or PowerManager.ON_AFTER_RELEASE, "zer0steam:wake")
                wl.setReferenceCounted(false); wl.acquire(10_000L)
                ui.postDelayed({ try { if (wl.isHeld) wl.release() } catch (_: Throwable) {} }, 8_000L) }
        } catch (_: Throwable) {}
        // API 27+ uses Activity methods; older versions use the equivalent window flags.
        try { if (Build.VERSION.SDK_INT >= 27) { act.setShowWhenLocked(true); act.setTurnScreenOn(true) }
              else act.window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON) } catch (_: Throwable) {}
        try { act.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) } catch (_: Throwable) {}
        // SINGLE_TOP with REORDER_TO_FRONT brings an existing MainActivity forward instead of
        // creating another.
        try { act.startActivity(Intent(act, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)) } catch (_: Throwable) {}
    }
    /** Retries the wake while the device reports non-interactive and no new sleep started. */
    private fun verifyAwake(triesLeft: Int) { if (triesLeft <= 0) return
        ui.postDelayed({ val on = try { act.getSystemService(PowerManager::class.java)?.isInteractive == true } catch (_: Throwable) { true }
            if (!on && !sleeping) { Log.w(TAG, "screen still off — retry wake ($triesLeft left)"); wakeScreen(); verifyAwake(triesLeft - 1) }
            else Log.w(TAG, "screen on=$on") }, 3000L) }
    /** Keep-screen-on poke every 20s while sleeping in screen-only or forced-dim mode. */
    private val awakeTick = object : Runnable { override fun run() {
        if (sleeping && (screenOnlyMode || forceDim)) {
            try { act.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) } catch (_: Throwable) {}
            ui.postDelayed(this, 20_000L)
        } } }
    /**
     * Puts back the stay-on and timeout values saved by deep(). With no saved timeout, a
     * sub-minute one is repaired to 30 minutes. Saved values are cleared even if a write fails, so
     * the next sleep saves afresh. Does nothing without a policy manager.
     */
    private fun restore() {
        val d = dpm() ?: return; val a = admin()
        try { savedStayOn?.let { d.setGlobalSetting(a, Settings.Global.STAY_ON_WHILE_PLUGGED_IN, it) }
              savedStayOn = null } catch (_: Throwable) {}
        try { if (Build.VERSION.SDK_INT >= 28) { savedTimeout?.let { d.setSystemSetting(a, "screen_off_timeout", it) }
                ?: run { val t = sysInt("screen_off_timeout"); if (t in 1L..<60_000L) d.setSystemSetting(a, "screen_off_timeout", SAFE_TIMEOUT) } }
              savedTimeout = null } catch (_: Throwable) { savedTimeout = null }
        try { d.setMaximumTimeToLock(a, 0) } catch (_: Throwable) {}
    }
    /**
     * Posted by arm() at the capped delay; the sleeping check covers a wake that happened first.
     */
    private val capRun = Runnable { if (sleeping) wake("timer") }
}
