/*
 * Runs a full-screen WebView kiosk that loads the URL built from Prefs, keeps it alive across
 * screen sleep and wake, and can switch to a local USB media player. Lifecycle callbacks drive the
 * work. onResume reapplies display, keyboard, keep-awake and kiosk settings, pushes pending mount
 * values into the page through window hooks, and reloads only when the built URL changes. onPause
 * detaches input and pauses the WebView unless sleeper.sleeping is set. Nearly every outside call
 * sits in its own try/catch, so one failing step never stops the rest.
 */
package co.callevex.zer0steam.tv

import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    @Volatile private var _lastAliveMs: Long = 0L
    /**
     * Cleared on every safeReloadWeb, so the reloaded page starts with it unset.
     */
    @Volatile private var _sseSeen: Boolean = false
    var cams: CamManager? = null
    /**
     * Deadline in SystemClock.elapsedRealtime milliseconds; while the clock is below it,
     * onUserLeaveHint lets the user leave without being pulled back.
     */
    private var escapeUntil: Long = 0L
    /**
     * URL last passed to loadUrl from onResume; comparing against it keeps a resume with an
     * unchanged URL from reloading the page.
     */
    private var loadedUrl: String? = null
    /**
     * When true, the rotation supplier given to TouchMap and ZsKeyboard returns 0 instead of
     * prefs.screenRotation.
     */
    @Volatile private var nativeOriented: Boolean = false
    private lateinit var overlay: TextView
    private lateinit var prefs: Prefs
    /**
     * True while USB playback is shown; onResume and the USB receiver compare it with sourceMode
     * to decide whether to apply or hide.
     */
    @Volatile private var usbActive: Boolean = false
    private lateinit var usbPlayer: UsbPlayerView
    private var usbReceiver: BroadcastReceiver? = null
    lateinit var web: WebView
    var webs: WebViewManager? = null
    /**
     * Main-looper handler, so the delayed wake and USB checks run on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * เรียกเมื่อจอตื่น: resume วิว + แจ้งหน้าเว็บ (__zsSleepWake)
     * ถ้า 20s ต่อมาไม่ได้นอนอยู่ และ _lastAliveMs ไม่ถูกอัปเดตเกิน 18s -> reload
     */
    fun wakeRecover() {
        // Example: wake at time T; at T+20000 the check reloads only if the stamp is still older
        // than T+2000, so something must refresh _lastAliveMs after the first 2 s for the page to
        // count as alive.
        _lastAliveMs = SystemClock.elapsedRealtime()
        runOnUiThread {
            try { if (::web.isInitialized) { web.onResume(); web.resumeTimers() } } catch (_: Throwable) {}
            try { if (::web.isInitialized) web.evaluateJavascript(
                "try{window.__zsSleepWake&&window.__zsSleepWake()}catch(e){}", null) } catch (_: Throwable) {}
        }
        handler.postDelayed({
            try {
                // A sleeping screen never counts as stale, however old the stamp is.
                val stale = !sleeper.sleeping && SystemClock.elapsedRealtime() - _lastAliveMs > 18000
                if (stale) {
                    Log.w("ZSRELOAD", "wake-stale")
                    safeReloadWeb()
                } else {
                    Log.w("ZSSLEEP", "wake: page alive, no reload needed")
                }
            } catch (_: Throwable) {}
        }, 20000)
    }

    /**
     * ตั้งคุกกี้ ztv จาก token ใน URL ปัจจุบันให้กับ base URL
     * ไม่มี token หรือไม่มี base URL -> ไม่ทำอะไร
     */
    private fun armTokenCookie() {
        try {
            // The token is read from the same built URL that the following load requests, so
            // cookie and URL carry the same token.
            val tk = Uri.parse(prefs.buildUrl()).getQueryParameter("token")
            if (tk.isNullOrBlank()) return
            val base = prefs.baseUrl()
            if (base.isBlank()) return
            val cm = CookieManager.getInstance()
            // The value is URL-encoded so a ';' or space in the token cannot split the cookie;
            // max-age 31536000 s keeps it for one year.
            cm.setCookie(base, "ztv=" + java.net.URLEncoder.encode(tk, "UTF-8") +
                "; path=/; max-age=31536000; SameSite=Lax")
            cm.flush()
        } catch (_: Throwable) {}
    }

    private fun safeReloadWeb() {
        // These run on the calling thread before the UI work is queued, so the cookie is set
        // before loadUrl runs.
        _sseSeen = false
        armTokenCookie()
        runOnUiThread {
            try { cams?.hideAll() } catch (_: Throwable) {}
            try { webs?.hideAll() } catch (_: Throwable) {}
            if (!::web.isInitialized) return@runOnUiThread
            // หยุดและปล่อย <video> ทุกตัวก่อนโหลดหน้าใหม่
            try {
                // Muting, pausing, removing src and then calling load makes each video element
                // drop its current media before the page is replaced.
                web.evaluateJavascript(
                    "(function(){var vs=document.querySelectorAll('video');for(var i=0;i<vs.length;i++){" +
                    "var v=vs[i];try{v.muted=true;v.pause();v.removeAttribute('src');v.load();}catch(e){}}})();", null)
            } catch (_: Throwable) {}
            // The 1000 ms gap gives the video teardown script time to run before loadUrl replaces
            // the page.
            web.postDelayed({
                try { web.loadUrl(prefs.buildUrl()) } catch (_: Throwable) {}
            }, 1000)
        }
    }

    override fun onResume() {
        try { webs?.resumeAll() } catch (_: Throwable) {}
        super.onResume()
        // โหมด native ใช้มุม 0 ไม่งั้นใช้มุมหมุนจอจากค่าตั้ง
        TouchMap.foreground(this) { if (nativeOriented) 0 else prefs.screenRotation }
        try { ZsKeyboard.attach(this) { if (nativeOriented) 0 else prefs.screenRotation } } catch (_: Throwable) {}
        try { DispMode.apply(this, prefs.dispMode) } catch (_: Throwable) {}
        enterImmersive()
        applyKeepAwake()
        enterKioskIfOwner()
        // Everything above runs even before the WebView exists; the page work below needs it.
        if (!::web.isInitialized) return
        web.onResume()
        web.resumeTimers()
        // ดันค่า mount ที่ค้างไว้ไปให้หน้าเว็บ
        pushMountRotIfPending()
        pushSysMountIfPending()
        // โหลดใหม่เฉพาะเมื่อ URL เปลี่ยน
        if (prefs.isConfigured) {
            val url = prefs.buildUrl()
            if (url != loadedUrl) {
                loadedUrl = url
                // The overlay is shown with the connecting text only on an actual load; an
                // identical URL leaves the page and the overlay untouched.
                overlay.visibility = View.VISIBLE
                overlay.text = getString(R.string.connecting)
                applyCacheMode()
                web.loadUrl(url)
            }
        }
        // ซิงก์สถานะเล่น USB ให้ตรงกับ sourceMode
        try { if (::usbPlayer.isInitialized) {
            // Mode "usb" with no active player starts it; any other mode hides a player that is
            // still showing.
            if (prefs.sourceMode == "usb") { if (!usbActive) applySource() }
            else { if (usbActive) hideUsb() }
        } } catch (_: Throwable) {}
    }

    /**
     * ถ้ามีมุม mount ค้างส่ง ให้ยิง __zsMountRot ไปหน้าเว็บ;
     * หน้าเว็บตอบ "1" แล้วจึงเคลียร์ธง
     */
    private fun pushMountRotIfPending() {
        try {
            if (!prefs.mountRotPending || !::web.isInitialized || !prefs.isConfigured) return
            val r = prefs.mountRotation
            // The page returns 1 only when window.__zsMountRot exists and did not throw;
            // evaluateJavascript delivers that as the string "1", and on any other reply the flag
            // stays set so the next onResume retries.
            web.evaluateJavascript(
                "(function(){try{if(window.__zsMountRot){window.__zsMountRot("+r+");return 1}" +
                "}catch(e){}return 0})()"
            ) { ok -> if (ok == "1") { try { prefs.mountRotPending = false } catch (_: Throwable) {} } }
        } catch (_: Throwable) {}
    }

    /**
     * ถ้ามี sys mount ค้าง: ใช้ค่ากับ native screen (deg >= 0) หรือปล่อย (deg < 0)
     * แล้วยิง __zsSysMount ไปหน้าเว็บ; หน้าเว็บตอบ "1" แล้วจึงเคลียร์ธง
     */
    private fun pushSysMountIfPending() {
        try {
            if (!prefs.sysMountPending) return
            val deg = prefs.sysMount
            // The native apply is queued every time the flag is still set, even when the page
            // cannot be told, so each resume repeats it until the page confirms.
            runOnUiThread { try {
                if (deg >= 0) {
                    prefs.nativeScreen = true
                    applySysMount(deg)
                    try { TouchMap.setFromServer(this, "none") } catch (_: Throwable) {}
                    ZsKeyboard.setMode(this, "system")
                } else {
                    prefs.nativeScreen = false
                    releaseSysMount()
                }
            } catch (_: Throwable) {} }
            // The flag is cleared only by a "1" reply, so an unloaded or unconfigured page keeps
            // the value pending.
            if (!::web.isInitialized || !prefs.isConfigured) return
            web.evaluateJavascript(
                "(function(){try{if(window.__zsSysMount){window.__zsSysMount("+deg+");return 1}" +
                "}catch(e){}return 0})()"
            ) { ok -> if (ok == "1") { try { prefs.sysMountPending = false } catch (_: Throwable) {} } }
        } catch (_: Throwable) {}
    }

    override fun onPause() {
        super.onPause()
        try { ZsKeyboard.detach(this) } catch (_: Throwable) {}
        try { cams?.hideAll() } catch (_: Throwable) {}
        try { webs?.pauseAll() } catch (_: Throwable) {}
        if (!::web.isInitialized) return
        // ขณะนอน ไม่ pause webview
        val sl = sleeper.sleeping
        // While sleeping, the WebView keeps its timers running so the page stays live for
        // wakeRecover.
        if (sl) return
        web.onPause()
        web.pauseTimers()
    }

    /**
     * ผู้ใช้ออกจากแอป (ตั้งค่าแล้ว, ไม่อยู่ในช่วง escape, ไม่ใช่ device owner)
     * -> สตาร์ต BootService; ถ้าไม่ได้ก็เรียก MainActivity กลับมาด้านหน้า
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Each guard returns early: finishing or unconfigured, inside the escape window, or device
        // owner, where enterKioskIfOwner uses lock task instead.
        if (isFinishing || !prefs.isConfigured) return
        if (SystemClock.elapsedRealtime() < escapeUntil) return
        if (isOwner()) return
        try {
            val i = Intent(this, BootService::class.java)
            // From API 26 a service started from the background needs startForegroundService; if
            // either start throws, the activity is brought forward directly.
            if (Build.VERSION.SDK_INT >= 26) startForegroundService(i) else startService(i)
        } catch (_: Throwable) {
            try { startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)) } catch (_: Throwable) {}
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Regaining focus reapplies the hide flags, because the system bars can come back while
        // focus is away.
        if (hasFocus) enterImmersive()
    }

    private fun enterKioskIfOwner() {
        try {
            val dpm = getSystemService(DevicePolicyManager::class.java) ?: return
            // Only a device owner may set lock task packages and persistent preferred activities;
            // on other installs the method stops here.
            if (!dpm.isDeviceOwnerApp(packageName)) return
            val admin = ComponentName(this, KioskAdmin::class.java)
            // Listing the package first lets startLockTask below enter full lock task without
            // asking the user to confirm.
            try { dpm.setLockTaskPackages(admin, arrayOf(packageName)) } catch (_: Exception) {}
            // ตั้ง MainActivity เป็น HOME ถาวร
            try {
                val filter = IntentFilter(Intent.ACTION_MAIN).apply {
                    addCategory(Intent.CATEGORY_HOME)
                    addCategory(Intent.CATEGORY_DEFAULT)
                }
                dpm.addPersistentPreferredActivity(admin, filter, ComponentName(this, MainActivity::class.java))
            } catch (_: Exception) {}
            // ซ่อน status bar
            try { if (Build.VERSION.SDK_INT >= 23) dpm.setStatusBarDisabled(admin, true) } catch (_: Exception) {}
            // เข้า lock task ถ้ายังไม่อยู่ในโหมดนั้น
            val am = getSystemService(ActivityManager::class.java)
            // A missing ActivityManager counts as not locked; checking the state keeps later
            // resumes from calling startLockTask again.
            val mode = am?.lockTaskModeState ?: ActivityManager.LOCK_TASK_MODE_NONE
            if (mode == ActivityManager.LOCK_TASK_MODE_NONE) {
                startLockTask()
            }
        } catch (_: Exception) {}
    }

    fun applyKeepAwake() {
        // Sleeping always wins over prefs.keepAwake, so the screen is allowed to turn off.
        if (sleeper.sleeping) {
            try { window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) } catch (_: Throwable) {}
            return
        }
        if (prefs.keepAwake) {
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    private fun enterImmersive() {
        // IMMERSIVE_STICKY lets a swipe show the bars briefly, after which they hide again without
        // clearing these flags.
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN)
    }

    // ===== แหล่งสื่อ USB =====
    private fun setupUsbSource() {
        tryGrantStoragePerms()
        val f = IntentFilter().apply {
            addAction(Intent.ACTION_MEDIA_MOUNTED)
            addAction(Intent.ACTION_MEDIA_UNMOUNTED)
            addAction(Intent.ACTION_MEDIA_EJECT)
            addAction(Intent.ACTION_MEDIA_REMOVED)
            addAction(Intent.ACTION_MEDIA_BAD_REMOVAL)
            // Media broadcasts carry file: data URIs; without this scheme the filter would match
            // none of them.
            addDataScheme("file")
        }
        usbReceiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent?) {
                // Only ACTION_MEDIA_MOUNTED counts as mounted; unmount, eject, removal and bad
                // removal all map to false.
                onUsbMountChanged(i?.action == Intent.ACTION_MEDIA_MOUNTED)
            }
        }
        try {
            // From Android 13 a runtime receiver must declare whether it is exported; a
            // NOT_EXPORTED receiver still gets these system broadcasts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                registerReceiver(usbReceiver, f, Context.RECEIVER_NOT_EXPORTED)
            else registerReceiver(usbReceiver, f)
        } catch (_: Throwable) {}
        // เริ่มต้นที่ server เสมอ
        prefs.sourceMode = "server"
        // Forcing "server" here means a stored "usb" mode never survives setup, so playback starts
        // only from a later explicit choice.
        hideUsb()
    }

    // เรียกเมื่อ USB mount/unmount; หน่วง 1.5s ก่อนจัดการ
    private fun onUsbMountChanged(mounted: Boolean) {
        // The 1500 ms delay gives the volume time to settle before it is scanned or the player is
        // dropped.
        handler.postDelayed({
            try {
                if (mounted) {
                    // A failed scan counts as zero files, so the badge still appears with the
                    // no-media text.
                    val n = try { UsbMedia.scan(this, prefs.usbShuffle, prefs.usbFolder).size } catch (_: Throwable) { 0 }
                    showUsbBadge(if (n == 0) "USB เชื่อมต่อแล้ว (ไม่พบไฟล์สื่อ)"
                                 else "USB เชื่อมต่อแล้ว · สื่อ $n ไฟล์ — เปิดเมนู Source เพื่อเล่น")
                    // ไม่ auto-activate — แค่ badge
                } else {
                    // ถอด USB: เลิกเล่นทันที
                    if (usbActive) { prefs.sourceMode = "server"; hideUsb(); toast("ถอด USB — กลับเนื้อหา server") }
                }
            } catch (_: Throwable) {}
        }, 1500)
    }

}
