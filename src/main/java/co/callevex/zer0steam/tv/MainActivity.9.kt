/*
 * Hosts a WebView page and a JavaScript bridge through which the page reports liveness, reads and
 * writes stored identifiers and keys, and starts update checks. Sensitive bridge calls only act
 * when the loaded page matches the origin built from the stored host and HTTPS flag. Brightness is
 * applied both as window brightness and as a translucent overlay, and a black view can blank the
 * screen. Device-owner status gates reboot and kiosk lock, and self-uninstall drops that status
 * before trying root, local ADB and then the system dialog, reporting each step through toasts and
 * a page hook.
 */
package co.callevex.zer0steam.tv

import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.io.InputStream
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    private lateinit var prefs: Prefs
    private lateinit var root: FrameLayout
    lateinit var web: WebView
    private var blankView: View? = null                       // full-screen black view shown by setBlank(true)
    @Volatile private var _brPct = 0                          // requested brightness in percent
    // elapsedRealtime of the last liveness beacon from the page
    @Volatile private var _lastAliveMs = 0L
    // same as _lastAliveMs, but only set by ZSBridge.alive()
    @Volatile private var _realAliveMs = 0L
    /**
     * Cleared by ZSBridge.alive().
     */
    @Volatile private var _staleNudged = false
    /**
     * Set to true by ZSBridge.alive().
     */
    @Volatile private var _aliveSinceLoad = false
    /**
     * Reset to zero by ZSBridge.alive().
     */
    @Volatile private var _t401SinceMs = 0L
    @Volatile private var usbActive = false
    private var usbPlayer: UsbPlayerView? = null
    var dimOverlay: View? = null                              // translucent overlay that darkens the screen below the requested brightness
    /**
     * When true, setScreenRotation turns the USB player to 0 degrees instead of the stored
     * rotation.
     */
    @Volatile private var nativeOriented = false
    @Volatile private var currentPageUrl: String? = null


    // Darkens the overlay by the inverse of _brPct and sets the window brightness (-1 = system default at 100%)
    fun applyDim() { runOnUiThread { try {
        // Example: _brPct 30 gives overlay alpha 0.7 and window brightness 0.3; at 100 the alpha
        // is 0, so the overlay is GONE.
        val backlight  = (1f - _brPct / 100f).coerceIn(0f, 1f)
        dimOverlay?.let { ov -> ov.alpha = backlight; ov.visibility = if (backlight <= 0.001f) View.GONE else View.VISIBLE }
        val lp = window.attributes
        // Values outside 0..100 are clamped here, so a negative percent gives brightness 0 and
        // anything above 100 gives the system default.
        lp.screenBrightness = when {
            _brPct <= 0 -> 0f
            _brPct >= 100 -> -1f
            else -> _brPct / 100f
        }
        window.attributes = lp
    } catch (_: Exception) {} } }

    /**
     * Converts dp to pixels and truncates; 10 at density 1.5 gives 15.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    /**
     * Any exception, including a missing policy service, counts as not owner.
     */
    private fun isOwner(): Boolean = try {
        val dpm = getSystemService(DevicePolicyManager::class.java)
        dpm != null && dpm.isDeviceOwnerApp(packageName)
    } catch (_: Exception) { false }

    // Reports uninstall progress as a toast and to the page's _zsUninstStep hook
    private fun uninstStep(msg: String) {
        runOnUiThread {
            try { Toast.makeText(applicationContext, "ZignSteam ถอนแอป: $msg", Toast.LENGTH_LONG).show() } catch (_: Throwable) {}
            // JSONObject.quote turns the message into a JS string literal, so quotes or newlines
            // in error text cannot break the script; the isInitialized check skips the hook before
            // the WebView exists.
            try { if (::web.isInitialized) web.evaluateJavascript("try{window._zsUninstStep&&window._zsUninstStep(${JSONObject.quote(msg)})}catch(e){}", null) } catch (_: Throwable) {}
        }
    }

    // Leaves kiosk and releases device owner, then tries to uninstall via root, then via local ADB,
    // and finally opens the system uninstall dialog.
    private fun doUninstallSelf() {
        val pkg = packageName
        // Holds relaunch for 60 × 60 × 1000 ms, one hour, while the uninstall runs.
        Relaunch.hold(this, 60L * 60 * 1000L)
        uninstStep("เริ่ม · ออกจาก kiosk")
        // stopLockTask must run on the UI thread; it is posted, not awaited, so the owner release
        // below may run first.
        try { runOnUiThread { try { stopLockTask() } catch (_: Throwable) {} } } catch (_: Throwable) {}
        try {
            val dpm = getSystemService(DevicePolicyManager::class.java)
            if (dpm != null && dpm.isDeviceOwnerApp(pkg)) {
                try {
                    // The lock task allow-list is emptied before ownership is cleared, and a
                    // failure here does not stop the clear.
                    dpm.setLockTaskPackages(ComponentName(this, KioskAdmin::class.java), arrayOf())
                } catch (_: Throwable) {}
                dpm.clearDeviceOwnerApp(pkg)
                // Ownership is checked again after clearing, because the clear call alone does not
                // report the outcome.
                uninstStep(if (dpm.isDeviceOwnerApp(pkg)) "ปลด Device Owner ไม่สำเร็จ" else "ปลด Device Owner แล้ว")
            } else uninstStep("ไม่ได้เป็น Device Owner")
        } catch (t: Throwable) { uninstStep("ปลด Device Owner ผิดพลาด: " + (t.message ?: t.javaClass.simpleName)) }
        // This sleep and the blocking commands below mean doUninstallSelf must be called off the
        // UI thread.
        try { Thread.sleep(800) } catch (_: Throwable) {}

        try {
            if (hasRoot()) {
                uninstStep("ลบผ่าน root…")
                val r = runCmd(arrayOf("su", "-c", "pm uninstall $pkg"), 20000)
                // Success is detected only by "Success" in the command output; returning here
                // skips the ADB and dialog stages. r.first is the exit code.
                if (r.second.contains("Success")) return
                uninstStep("root ลบไม่ได้: " + r.second.trim().take(80) + " (code " + r.first + ")")
            } else uninstStep("ไม่มี root")
        } catch (t: Throwable) { uninstStep("root ผิดพลาด: " + (t.message ?: t.javaClass.simpleName)) }

        try {
            if (LocalAdb.portOpen()) {
                uninstStep("ลบผ่าน ADB ในเครื่อง…")
                val adb = LocalAdb(File(filesDir, "adbkey"), "zsteam@" + Build.MODEL)
                // The callback prompts the user to accept the ADB authorization on screen; a null
                // result means connected.
                val err = adb.connect(timeoutMs = 20000) { uninstStep("กด \"อนุญาต\" บนจอเพื่อให้ ADB ลบแอป") }
                if (err == null) {
                    var fb = ""
                    // If the shell call throws, fb stays empty.
                    try { fb = adb.shell("pm uninstall ${pkg}") } catch (_: Throwable) {}
                    try { adb.close() } catch (_: Throwable) {}
                    try { Thread.sleep(3000) } catch (_: Throwable) {}
                    // The shell output is not checked for success; after the 3 s wait it is
                    // reported and control moves on to the system dialog.
                    uninstStep("ADB ลบไม่ได้: " + fb.trim().take(80))
                } else uninstStep("ADB: " + err)
            } else uninstStep("ไม่มี ADB ในเครื่อง (พอร์ต 5555 ปิด)")
        } catch (t: Throwable) { uninstStep("ADB ผิดพลาด: " + (t.message ?: t.javaClass.simpleName)) }

        uninstStep("เปิดหน้าต่างยืนยันของระบบ — กด OK ที่จอ")
        runOnUiThread {
            try {
                // ACTION_DELETE with a package: URI opens the uninstall confirmation; NEW_TASK is
                // added for the kiosk task.
                startActivity(Intent(Intent.ACTION_DELETE, Uri.parse("package:$pkg"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (t: Throwable) { uninstStep("เปิดหน้าต่างยืนยันไม่ได้: " + (t.message ?: t.javaClass.simpleName)) }
        }
    }

    // Reboots the device; only possible as device owner on API 24+
    private fun deviceReboot() {
        try {
            // Silently does nothing when the service is missing, below API 24, or when not device
            // owner.
            val dpm = getSystemService(DevicePolicyManager::class.java) ?: return
            val who = ComponentName(this, KioskAdmin::class.java)
            if (Build.VERSION.SDK_INT >= 24 && dpm.isDeviceOwnerApp(packageName)) dpm.reboot(who)
        } catch (_: Exception) {}
    }

    // Turning kiosk off holds the relaunch for 30 minutes and leaves lock task mode
    private fun setKioskMode(on: Boolean) { try { if (on) enterKioskIfOwner() else { Relaunch.hold(this, 30L * 60 * 1000L); val am = getSystemService(ActivityManager::class.java); if (am != null && am.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE) stopLockTask() } } catch (_: Exception) {} }

    // Shows or removes a black view on top of everything
    private fun setBlank(on: Boolean) { try { if (on) { if (blankView == null) { val v = View(this).apply { setBackgroundColor(Color.BLACK) }; root.addView(v, FrameLayout.LayoutParams(-1, -1)); blankView = v }; blankView?.visibility = View.VISIBLE; blankView?.bringToFront() } else { blankView?.let { root.removeView(it) }; blankView = null } } catch (_: Exception) {} }

    // Origin the page is expected to come from, built from the configured host and scheme; null if no host is set
    private fun expectedOrigin(): Uri? = try {
        val h = prefs.host.trim().replace(Regex("^https?://", RegexOption.IGNORE_CASE), "").trimEnd('/')
        if (h.isBlank()) null else Uri.parse((if (prefs.useHttps) "https" else "http") + "://" + h)
    } catch (_: Throwable) { null }

    // True only when the current page matches the expected origin in scheme, host and port
    private fun trustedCaller(): Boolean = try {
        val exp = expectedOrigin()
        // Any exception while parsing or comparing makes the caller untrusted.
        val cur = Uri.parse(currentPageUrl)
        // Ports are compared as parsed, so a URL with no port (-1) does not match one that gives
        // the default port explicitly.
        exp != null &&
            cur.scheme?.equals(exp.scheme, ignoreCase = true) == true &&
            cur.host?.equals(exp.host, ignoreCase = true) == true &&
            cur.port == exp.port
    } catch (_: Throwable) { false }

    companion object

    // Stream that reads at most `remaining` bytes from src
    private class LimitedInputStream(private val src: InputStream, private var remaining: Long) : InputStream() {
        /**
         * remaining only drops when a byte is actually returned, so an end-of-stream read leaves
         * the limit unchanged.
         */
        override fun read(): Int {
            if (remaining <= 0L) return -1
            val r = src.read()
            if (r >= 0) remaining--
            return r
        }

        /**
         * The request is capped at the bytes left; with remaining 3 and len 10 only 3 bytes are
         * asked for, and the next call returns -1.
         */
        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (remaining <= 0L) return -1
            val n = src.read(b, off, minOf(len.toLong(), remaining).toInt())
            if (n > 0) remaining -= n
            return n
        }

        /**
         * Never reports more than the limit allows, even when src has more buffered.
         */
        override fun available(): Int = minOf(src.available().toLong(), remaining).toInt()

        /**
         * Errors from closing the wrapped stream are swallowed.
         */
        override fun close() { try { src.close() } catch (_: Exception) {} }
    }

    /**
     * Bridge methods run on a WebView background thread, which is why UI changes go through
     * runOnUiThread. Gated methods return an empty string or do nothing for other origins; the
     * ungated ones answer any page.
     */
    inner class ZSBridge {
        private var _lastAggTot = 0L; private var _lastAggIow = 0L
        private var _lastCoreTot: LongArray? = null; private var _lastCoreIdle: LongArray? = null
        private var _gpuPct = -1; private var _gpuAtMs = 0L
        @Volatile private var _devStatsJson = "{}"
        @Volatile private var _statsThread: Thread? = null
        private var _lastWallMs = 0L; private var _lastCpuMs = 0L
        private var _pssMB = 0L; private var _pssAtMs = 0L

        /**
         * The check runs asynchronously and returns nothing to the page.
         */
        @JavascriptInterface fun checkUpdate() {
            if (!trustedCaller()) return
            Updater.checkAsync(applicationContext, prefs)
        }
        /**
         * Not origin-gated, so any loaded page can read the version.
         */
        @JavascriptInterface fun appVersion(): String = buildVersionName()
        @JavascriptInterface fun hwInfo(): String {
            if (!trustedCaller()) return ""
            return try { HwReport.json(applicationContext, buildVersionName()) } catch (_: Throwable) { "" }
        }
        /**
         * Milliseconds since boot as a decimal string, or empty on failure.
         */
        @JavascriptInterface fun uptimeMs(): String = try { android.os.SystemClock.elapsedRealtime().toString() } catch (_: Throwable) { "" }
        @JavascriptInterface fun isOwner(): Boolean = this@MainActivity.isOwner()
        // Liveness beacon from the page
        @JavascriptInterface fun alive() { _lastAliveMs = SystemClock.elapsedRealtime(); _realAliveMs = _lastAliveMs; _staleNudged = false; _aliveSinceLoad = true; _t401SinceMs = 0L }
        /**
         * Unlike setHwid, reading the id is not origin-gated.
         */
        @JavascriptInterface fun hwid(): String = try { prefs.hwid } catch (_: Exception) { "" }
        @JavascriptInterface fun hwidHW(): String = try { prefs.hardwareHwid() } catch (_: Exception) { "" }
        @JavascriptInterface fun setHwid(id: String) {
            if (!trustedCaller()) return
            try { prefs.hwid = id } catch (_: Exception) {}
        }
        @JavascriptInterface fun devKey(): String {
            if (!trustedCaller()) return ""
            return try { prefs.devKey } catch (_: Exception) { "" }
        }
        @JavascriptInterface fun setDevKey(k: String) {
            if (!trustedCaller()) return
            try { prefs.devKey = k } catch (_: Exception) {}
        }
        @JavascriptInterface fun devlic(): String {
            if (!trustedCaller()) return ""
            return try { prefs.devlic } catch (_: Exception) { "" }
        }
        /**
         * True only when verifying the stored devlic against the stored hwid yields state
         * "active"; any exception gives false.
         */
        @JavascriptInterface fun licenseOk(): Boolean = try { DeviceLicense.verify(prefs.devlic, prefs.hwid).state == "active" } catch (_: Exception) { false }
        /**
         * Stores the rotation first, then on the UI thread rotates the USB player if active and
         * repositions the corners.
         */
        @JavascriptInterface fun setScreenRotation(deg: Int) { try { prefs.screenRotation = deg; runOnUiThread { if (usbActive) usbPlayer?.let { applyViewRotation(it, if (nativeOriented) 0 else prefs.screenRotation) }; placeCorners() } } catch (_: Throwable) {} }
    }

}
