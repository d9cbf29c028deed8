/*
 * Runs a kiosk-style display that switches playback between a server-fed WebView and a local USB
 * media player, and turns on-screen content by the configured rotation. A USB scan either prompts
 * the user or calls showUsb, which reveals the player and asks the page script to suspend its own
 * content. Badges and dialogs are rotated by prefs.screenRotation and closed by timers on the
 * main-thread handler. Hardware rotation runs shell commands on worker threads that share the
 * volatile hw* fields with the UI thread, and records progress in prefs so a value already
 * rebooted for is not rebooted for again.
 */
package co.callevex.zer0steam.tv

import android.app.AlertDialog
import android.app.Dialog
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    private lateinit var prefs: Prefs
    private lateinit var root: FrameLayout
    lateinit var web: WebView
    private var usbPlayer: UsbPlayerView? = null
    private var usbBadge: TextView? = null   // แบดจ์แจ้ง USB ที่แสดงอยู่ (ถ้ามี)
    @Volatile private var usbActive: Boolean = false   // USB กำลังเล่นอยู่
    /**
     * Bound to the main looper, so the badge and dialog auto-dismiss timers run on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    // ── hardware rotation ─────────────
    @Volatile private var hwCur = -1          // ค่า persist.sys.hwrotation จริงล่าสุด (cache)
    /**
     * Time in ms when hwCur was last read; hwProbeAsync uses it to skip re-reading within 20 s.
     */
    @Volatile private var hwCurAt = 0L
    @Volatile private var hwRoot = -1         // มีสิทธิ์ root ไหม (probe ครั้งเดียว) -1=ยังไม่รู้
    @Volatile private var hwBusy = false      // กำลังสั่ง/รอ reboot อยู่ กันสั่งซ้ำ
    /**
     * True while a probe thread runs, so at most one probe thread is started at a time.
     */
    @Volatile private var hwProbing = false

    // ── USB ──
    private fun showUsbBadge(text: String) {
        runOnUiThread {
            // Any previous badge is removed first, so only one badge is on screen at once.
            usbBadge?.let { try { root.removeView(it) } catch (_: Throwable) {} }
            try {
                val tv = TextView(this).apply {
                    setText(text); setTextColor(Color.WHITE); textSize = 16f
                    setPadding(28, 16, 28, 16)
                    background = GradientDrawable().apply { setColor(0xCC101826.toInt()); cornerRadius = 14f; setStroke(2, 0xFF3DA9FC.toInt()) }
                }
                val lp = FrameLayout.LayoutParams(-2, -2).apply {
                    gravity = Gravity.BOTTOM or Gravity.END
                    bottomMargin = 48; rightMargin = 48
                }
                tv.layoutParams = lp
                // Turned by the same angle as the rest of the content, so the text reads upright
                // on a rotated display.
                tv.rotation = prefs.screenRotation.toFloat()
                root.addView(tv); usbBadge = tv
                // ซ่อนแบดจ์เองหลัง 8 วิ ถ้ายังเป็นตัวเดิม
                handler.postDelayed({ try { if (usbBadge === tv) { root.removeView(tv); usbBadge = null } } catch (_: Throwable) {} }, 8000)
            } catch (_: Throwable) {}
        }
    }

    /**
     * "Play all" clears usbFolder and sets sourceMode to usb before playback starts, "choose
     * folder" hands off to the folder picker, and "keep server" leaves the source as it is.
     */
    private fun promptUsb(items: List<UsbMedia.Item>) {
        try {
            val dlg = AlertDialog.Builder(this)
                .setTitle("พบ USB")
                .setMessage("เจอสื่อ ${items.size} ไฟล์ใน USB — เล่นจาก USB ไหม?")
                .setPositiveButton("เล่นทั้งหมด") { d, _ -> prefs.usbFolder = ""; prefs.sourceMode = "usb"; showUsb(items); d.dismiss() }
                .setNeutralButton("เลือกโฟลเดอร์") { d, _ -> d.dismiss(); openUsbFolderPicker() }
                .setNegativeButton("ใช้ server ต่อ") { d, _ -> d.dismiss() }
                .create()
            // rotateDialog runs after show, once the dialog's window and decor view are in place.
            dlg.show(); rotateDialog(dlg)
            // ปิด dialog เองหลัง 20 วิ
            handler.postDelayed({ try { if (dlg.isShowing) dlg.dismiss() } catch (_: Throwable) {} }, 20_000)
        } catch (_: Throwable) {}
    }

    /**
     * In usb mode the media is rescanned with the shuffle and folder prefs. A scan that throws
     * counts as empty, which switches the saved mode back to server and hides the player. Any
     * other mode just hides the player.
     */
    private fun applySource() {
        if (prefs.sourceMode == "usb") {
            val items = try { UsbMedia.scan(this, prefs.usbShuffle, prefs.usbFolder) } catch (t: Throwable) { emptyList() }
            if (items.isEmpty()) { prefs.sourceMode = "server"; hideUsb() } else showUsb(items)
        } else hideUsb()
    }

    private fun showUsb(items: List<UsbMedia.Item>) {
        runOnUiThread {
            // If the player view is not set up yet, nothing happens and usbActive keeps its old
            // value.
            val p = usbPlayer ?: return@runOnUiThread
            applyViewRotation(p, prefs.screenRotation)
            p.visibility = View.VISIBLE; usbActive = true; p.start(items, prefs.usbImageSec)
            // The page's suspend hook is called only if window.__zsContent exists; both the JS and
            // the Kotlin guards swallow errors, including an uninitialised web.
            try { if (::web.isInitialized) web.evaluateJavascript("try{window.__zsContent&&window.__zsContent.suspend()}catch(e){}", null) } catch (_: Throwable) {}
        }
    }

    // หมุน dialog ตาม screenRotation ที่ตั้งไว้; แนว 90/270 จำกัดความกว้างตามด้านสั้นของจอ
    private fun rotateDialog(d: Dialog) {
        try {
            val deg = prefs.screenRotation
            // At 0 degrees the dialog keeps its default layout and is not rotated.
            if (deg == 0) return
            val w = d.window ?: return
            val dm = resources.displayMetrics
            if (deg == 90 || deg == 270) {
                // On a 1920x1080 display the width becomes 1080 * 0.88 = 950 px with wrap-content
                // height, so the dialog still fits across the short side after a 90 degree turn.
                w.setLayout((minOf(dm.widthPixels, dm.heightPixels) * 0.88f).toInt(), -2)
            }
            val dv = w.decorView
            // The rotation is posted to the decor view's queue, so it is applied after the pending
            // layout pass.
            dv.post {
                try { dv.rotation = deg.toFloat() } catch (_: Throwable) {}
            }
        } catch (_: Throwable) {}
    }

    // ── การหมุนจอ ──
    private fun canGlobalRotate(): Boolean = try {
        // Before API 23 no runtime overlay check exists, so the call returns true; any exception
        // counts as no permission.
        Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this)
    } catch (_: Throwable) { false }
    private fun setGlobalOrientation(o: Int): Boolean = SysMount.setOverlay(this, o)
    private fun clearGlobalOrientation() { SysMount.clearOverlay(this) }
    /**
     * Same pattern for the write-settings permission: true before API 23, and false if the check
     * throws.
     */
    private fun canSysRotate(): Boolean = try {
        Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this)
    } catch (_: Throwable) { false }
    private fun setSysRotation(deg: Int): Boolean = SysMount.setUserRotation(this, prefs, deg)

    // รันคำสั่ง คืน (exit code, stdout) — -2 = หมดเวลา, -1 = รันไม่ได้
    private fun runCmd(cmd: Array<String>, timeoutMs: Long = 8000): Pair<Int, String> {
        return try {
            val p = Runtime.getRuntime().exec(cmd)
            val sb = StringBuilder()
            // Stdout is drained on its own thread, so the process cannot stall on a full pipe
            // while the loop below polls for its exit.
            val rd = Thread { try { p.inputStream.bufferedReader().forEachLine { sb.append(it).append('\n') } } catch (_: Throwable) {} }
            rd.start()
            val deadline = System.currentTimeMillis() + timeoutMs
            var code = -2
            while (System.currentTimeMillis() < deadline) {
                // exitValue throws while the process is still running, so the loop polls every 50
                // ms; an 8000 ms timeout gives about 160 polls.
                try { code = p.exitValue(); break } catch (_: IllegalThreadStateException) { Thread.sleep(50) }
            }
            // On timeout the process is destroyed and whatever output was read so far is returned
            // with code -2.
            if (code == -2) { try { p.destroy() } catch (_: Throwable) {}; return -2 to sb.toString() }
            // Waits up to 1 s for the reader thread, so trailing output is included in the result.
            rd.join(1000)
            code to sb.toString()
        } catch (_: Throwable) { -1 to "" }
    }

    private fun getProp(k: String): String = runCmd(arrayOf("getprop", k), 3000).second.trim()
    /**
     * A missing or non-numeric property reads as 0.
     */
    private fun hwRotProp(): Int = getProp("persist.sys.hwrotation").toIntOrNull() ?: 0

    private fun hasRoot(): Boolean {
        if (hwRoot < 0) {
            // Root counts only if the su call exits 0 and prints uid=0. The result is cached in
            // hwRoot, so a timeout or a denied call leaves it at 0 for the rest of the activity's
            // life.
            val (code, out) = runCmd(arrayOf("su", "-c", "id"), 6000)
            hwRoot = if (code == 0 && out.contains("uid=0")) 1 else 0
        }
        return hwRoot == 1
    }

    // ตั้ง persist.sys.hwrotation ผ่าน su แล้ว reboot (บน thread แยก)
    // prefs.hwStatus: "ok" ค่าตรงแล้ว | "pending" ตั้งแล้ว รอ reboot |
    //                 "rejected" reboot ไปแล้วแต่ค่ายังไม่ตรง | "noroot" ไม่มีสิทธิ์ su | "failed" ตั้งไม่สำเร็จ
    private fun applyHwRotation(deg: Int) {
        // hwBusy is cleared in the finally block, so every early return inside the thread releases
        // it.
        if (deg < 0 || hwBusy) return
        hwBusy = true
        Thread {
            try {
                val cur = hwRotProp()
                // โหมด nativeScreen: ยอมแค่คืนค่าเดิม (hwOrig)
                if (prefs.nativeScreen && deg != prefs.hwOrig) return@Thread
                // The wanted value is saved before any check can stop the work, so it persists
                // even when the status ends up as rejected, noroot or ok.
                prefs.hwWanted = deg
                if (cur == deg) { prefs.hwStatus = "ok"; return@Thread }
                // เก็บค่าก่อนเราแตะครั้งแรก
                if (prefs.hwOrig < 0) {
                    // The original value is captured only if no reboot has happened yet, so a
                    // value read after our own reboot is never stored as the original.
                    if (prefs.hwRebootedFor < 0) prefs.hwOrig = cur
                }
                // reboot ไปแล้วสำหรับค่านี้แต่ค่ายังไม่ตรง → ห้ามรีบูตซ้ำ
                if (prefs.hwRebootedFor == deg) { prefs.hwStatus = "rejected"; return@Thread }
                if (!hasRoot()) { prefs.hwStatus = "noroot"; return@Thread }
                // The exit code is ignored; success is judged by re-reading the property on the
                // next line.
                runCmd(arrayOf("su", "-c", "setprop persist.sys.hwrotation $deg"), 6000)
                if (hwRotProp() != deg) { prefs.hwStatus = "failed"; return@Thread }
                prefs.hwRebootedFor = deg; prefs.hwStatus = "pending"   // mark ก่อน reboot
                Thread.sleep(1500)
                // device owner สั่ง reboot เองได้ ไม่งั้นใช้ su reboot
                try {
                    val dpm = getSystemService(DevicePolicyManager::class.java)
                    // A device-owner app reboots through DevicePolicyManager with the KioskAdmin
                    // component; otherwise, or if that call throws, su reboot is used.
                    if (dpm != null && dpm.isDeviceOwnerApp(packageName))
                        dpm.reboot(ComponentName(this, KioskAdmin::class.java))
                    else runCmd(arrayOf("su", "-c", "reboot"), 6000)
                } catch (_: Throwable) { runCmd(arrayOf("su", "-c", "reboot"), 6000) }
            } catch (_: Throwable) {
                // Any unexpected exception leaves the status as failed.
                prefs.hwStatus = "failed"
            } finally {
                hwBusy = false
            }
        }.start()
    }

    // อ่านค่า hwrotation บน thread แยก — cache ~20 วิ
    private fun hwProbeAsync() {
        if (hwProbing) return
        // A value read at time t is reused for a call at t+15 s, while a call at t+25 s starts a
        // fresh read.
        if (hwCur >= 0 && System.currentTimeMillis() - hwCurAt < 20_000) return
        hwProbing = true
        Thread {
            // If root is still unknown, it is probed here as well, so the slow su check runs off
            // the UI thread.
            try { hwCur = hwRotProp(); hwCurAt = System.currentTimeMillis(); if (hwRoot < 0) hasRoot() } catch (_: Throwable) {}
            hwProbing = false
        }.start()
    }
}
