package co.callevex.zer0steam.tv

import android.content.pm.ActivityInfo
import android.util.Log
import android.view.Surface
import android.webkit.JavascriptInterface
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

/** หน้าฉายหลัก: เล่นกล้อง/เว็บ ควบคุมผ่าน JS-Bridge */
class MainActivity : AppCompatActivity() {

    /** หมุนด้วย orientation ของ Activity แล้ว (90/270) */
    @Volatile private var nativeOriented = false

    private lateinit var prefs: Prefs
    internal var cams: CamManager? = null
    internal var webs: WebViewManager? = null

    /** USB */
    private var usbPlayer: UsbPlayerView? = null
    @Volatile private var usbActive = false
    /** หน้าเว็บ */
    @Volatile private var currentPageUrl: String? = null   // URL หน้าเว็บปัจจุบัน

    /** สะพาน JS-Bridge (เรียกจากหน้าเว็บ) */
    inner class ZSBridge {

        /** บันทึกมุมหมุน mount */
        @JavascriptInterface
        fun setMountRotation(deg: Int) {
            try {
                prefs.mountRotation = deg
                prefs.mountRotPending = false   // ยืนยันแล้ว ไม่ค้าง pending
            } catch (_: Throwable) {}
        }

        /** ตั้งมุม mount ระดับระบบ: รับ angle หรือ -1 = ปิด */
        @JavascriptInterface
        fun setSysMount(deg: Int) {
            try {
                if (prefs.sysMountPending) return   // กำลัง commit อยู่ ไม่ทำซ้ำ
                val d = if (SysMount.valid(deg)) deg else -1
                val old = prefs.sysMount
                if (d == old) return       // ค่าเดิม ไม่ต้องทำอะไร
                prefs.sysMount = d
                runOnUiThread {
                    try {
                        if (d >= 0) {
                            // ใช้เฉพาะเมื่อเปิด nativeScreen
                            if (prefs.nativeScreen) applySysMount(d)
                        } else if (old >= 0) {
                            // เคยตั้งไว้ → คืนค่า
                            releaseSysMount()
                        }
                        // d=-1 + ไม่เคยตั้ง → no-op
                    } catch (_: Throwable) {}
                }
            } catch (_: Throwable) {}
        }

        /** ตั้ง display mode */
        @JavascriptInterface
        fun setDisplayMode(mode: String) {
            try {
                if (!DispMode.valid(mode.trim())) return
                val m = mode.trim()
                prefs.dispMode = m
                runOnUiThread { try { DispMode.apply(this@MainActivity, m) } catch (_: Throwable) {} }
            } catch (_: Throwable) {}
        }

        /** โหมดจอที่มี (ความละเอียด/Hz) */
        @JavascriptInterface
        fun displayModes(): String = try { DispMode.info(this@MainActivity, prefs.dispMode) } catch (_: Throwable) { "{}" }

        /** ค่า mount ล่าสุด (ให้เพจ sync กับช่อง) */
        @JavascriptInterface
        fun sysMountInfo(): String = try {
            val rot = windowManager.defaultDisplay.rotation
            val disp = when (rot) {
                Surface.ROTATION_90 -> 90
                Surface.ROTATION_180 -> 180
                Surface.ROTATION_270 -> 270
                else -> 0
            }
                        "{\"want\":${prefs.sysMount},\"disp\":$disp,\"can\":${canSysRotate() || canGlobalRotate()}}"
        } catch (_: Throwable) { "{}" }

        /** หมุนทั้งจอได้หรือไม่ */
        @JavascriptInterface
        fun hasGlobalRotate(): Boolean = canGlobalRotate() || canSysRotate()

        /** สั่งหมุนทั้งจอ (ฮาร์ดแวร์) */
        @JavascriptInterface
        fun setHwRotation(deg: Int) { applyHwRotation(deg) }

        /** เปิด/ปิดโหมด native: เปิดแล้ว apply + รีเซ็ตทัช/คีย์บอร์ด + คืนมุมหมุนเดิม */
        @JavascriptInterface
        fun setNativeScreen(on: Boolean) {
            if (prefs.nativeScreen == on) {
                if (on) runOnUiThread {
                    try { applyNativeScreen() } catch (_: Throwable) {}
                }
                return
            }
            prefs.nativeScreen = on
            if (on) {
                runOnUiThread {
                    try { applyNativeScreen() } catch (_: Throwable) {}
                }
                // รีเซ็ตทัชและคีย์บอร์ดเป็นค่าเริ่มต้น
                try { TouchMap.setFromServer(this@MainActivity, "none") } catch (_: Throwable) {}
                try { ZsKeyboard.setMode(this@MainActivity, "system") } catch (_: Throwable) {}
                // คืนมุมหมุนทั้งจอเป็นค่า hwOrig
                val ho = prefs.hwOrig
                if (ho >= 0) applyHwRotation(ho)
            }
        }

        /** ข้อมูลการหมุนฮาร์ดแวร์ (JSON) */
        @JavascriptInterface
        fun hwRotationInfo(): String = try { hwRotationInfoJson() } catch (_: Throwable) { "{}" }

        /** ตั้ง touch map */
        @JavascriptInterface
        fun setTouchMap(id: String) {
            try { TouchMap.setFromServer(this@MainActivity, id) } catch (_: Throwable) {}
        }

        /** ข้อมูล touch map ปัจจุบัน (JSON) */
        @JavascriptInterface
        fun touchInfo(): String = try { TouchMap.infoJson(this@MainActivity) } catch (_: Throwable) { "{}" }

        /** เริ่มคาลิเบรตทัช */
        @JavascriptInterface
        fun startTouchCalib() {
            try { TouchMap.startCalibration(this@MainActivity) } catch (_: Throwable) {}
        }
        /** ใส่ keyboard mode */
        @JavascriptInterface
        fun setKeyboardMode(m: String) {
            try { ZsKeyboard.setMode(this@MainActivity, m) } catch (_: Throwable) {}
        }

        @JavascriptInterface
        fun keyboardInfo(): String = try { ZsKeyboard.infoJson(this@MainActivity) } catch (_: Throwable) { "{}" }

        /** มุมหมุนจอปัจจุบัน รีเทิร์น 0/90/180/270 (ผิดพลาด = -1) */
        @JavascriptInterface
        fun displayRotation(): Int = try {
            when (windowManager.defaultDisplay.rotation) {
                Surface.ROTATION_90 -> 90
                Surface.ROTATION_180 -> 180
                Surface.ROTATION_270 -> 270
                else -> 0
            }
        } catch (_: Throwable) { -1 }

        /** หมุนจอตามมุมที่เพจสั่ง (0/90/180/270) */
        @JavascriptInterface
        fun setDisplayOrientation(deg: Int) {
            runOnUiThread {
                if (prefs.nativeScreen) {
                    // โหมด native: apply ซ้ำอย่างเดียว
                    try { applyNativeScreen() } catch (_: Throwable) {}
                    return@runOnUiThread
                }
                try {
                    val got = ((deg % 360) + 360) % 360
                    val ori = when (got) {
                        90 -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        180 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                        270 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                        else -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    }
                    nativeOriented = (got == 90 || got == 270)
                    if (nativeOriented) prefs.screenRotation = 0  // รีเซ็ต screenRotation
                    placeCorners() // จัดมุมใหม่ตาม orientation
                    prefs.nativeRotation = got
                    setSysRotation(got)
                    if (got == 0) {
                        clearGlobalOrientation()
                        prefs.globalRotate = false
                    } else {
                        prefs.globalRotate = setGlobalOrientation(ori)
                    }
                    requestedOrientation = ori
                    // USB: รีเซ็ตการหมุน view ของ player
                    if (usbActive) usbPlayer?.let { applyViewRotation(it, 0) }
                } catch (_: Throwable) {}
            }
        }


        /** prefetch แพ็กเกจ HTML จาก server ที่ตั้งไว้ */
        @JavascriptInterface
        fun cacheHtmlPkg(pkgUrl: String) {
            if (!trustedCaller()) return
            try { getPkgCache().prefetchPackage(prefs.baseUrl(), pkgUrl) } catch (_: Throwable) {}
        }

        @JavascriptInterface
        fun captureScreen(maxW: Int, quality: Int) {
            if (!trustedCaller()) return
            ScreenShot.capture(this@MainActivity, maxW, quality) { _ -> Log.d("ZSCAP", "captureScreen done") }
        }

        /** โหลดหน้าเว็บใหม่ */
        @JavascriptInterface
        fun reload() {
            if (!trustedCaller()) return
            safeReloadWeb()
        }
        /** แสดงกล้องตามตำแหน่งที่กำหนด */
        @JavascriptInterface
        fun camShow(id: String, rectJson: String, rtspUrl: String, muted: Boolean) {
            if (!trustedCaller()) { Log.w("ZSCAM", "camShow ถูกบล็อก: หน้าเว็บมาจาก ${currentPageUrl} ไม่ตรงกับ server ที่ตั้งไว้"); return }
            if (cams == null) { Log.w("ZSCAM", "camShow: ยังไม่มี CamManager (แอปเพิ่งเริ่ม?)"); return }
            cams?.show(id, rectJson, rtspUrl, muted)
        }
        @JavascriptInterface
        fun camHide(id: String) { if (trustedCaller()) cams?.hide(id) }
        @JavascriptInterface
        fun camHideAll() { if (trustedCaller()) cams?.hideAll() }

        @JavascriptInterface
        fun webShow(id: String, rectJson: String, url: String) {
            if (!trustedCaller()) { Log.w("ZSWEB", "webShow ถูกบล็อก: หน้าเว็บมาจาก ${currentPageUrl} ไม่ตรงกับ server ที่ตั้งไว้"); return }
            if (webs == null) { Log.w("ZSWEB", "webShow: ยังไม่มี WebViewManager (แอปเพิ่งเริ่ม?)"); return }
            webs?.show(id, rectJson, url)
        }
        @JavascriptInterface
        fun webHide(id: String) { if (trustedCaller()) webs?.hide(id) }
        @JavascriptInterface
        fun webHideAll() { if (trustedCaller()) webs?.hideAll() }
        /** สถานะกล้อง (JSON) */
        @JavascriptInterface
        fun camStatus(id: String): String =
            try { cams?.status(id) ?: "{\"state\":\"gone\"}" }
            catch (_: Throwable) { "{\"state\":\"gone\"}" }

        @JavascriptInterface
        fun camScan() {
            if (!trustedCaller()) { Log.w("ZSCAM", "camScan ถูกบล็อก: หน้าเว็บมาจาก ${currentPageUrl} ไม่ตรงกับ server ที่ตั้งไว้"); return }
            CamScanner.scanAsync(applicationContext, prefs)
        }

        /** กำลังสแกนกล้องอยู่หรือไม่ */
        @JavascriptInterface
        fun camScanBusy(): Boolean = CamScanner.isRunning()

        /** ตั้ง auto-scroll ของหน้าเว็บ */
        @JavascriptInterface
        fun webAutoScroll(
            enabled: Boolean,
            sec: Int,
            idle: Int,
            oneWay: Boolean,
            left: Double,
            top: Double,
            width: Double,
            height: Double,
            rot: Int
        ) {
            runOnUiThread {
                try {
                    _asSet(enabled, sec, idle, oneWay, left.toFloat(), top.toFloat(), width.toFloat(), height.toFloat(), rot)
                    if (enabled) Toast.makeText(this@MainActivity.applicationContext, "auto-scroll ON rot=" + rot, Toast.LENGTH_SHORT).show()
                } catch (_: Throwable) {}
            }
        }

        /** รีบูตเครื่อง */
        @JavascriptInterface
        fun reboot() {
            if (!trustedCaller()) return
            runOnUiThread { deviceReboot() }
        }

        /** ถอนการติดตั้งแอปตัวเอง (ทำใน thread แยก) */
        @JavascriptInterface
        fun uninstallSelf(): String {
            if (!trustedCaller()) { uninstStep("ปฏิเสธ: หน้าเว็บไม่ตรงกับ server ที่ตั้งในแอป"); return "untrusted" }
            Thread {
                try { doUninstallSelf() }
                catch (t: Throwable) { uninstStep("ผิดพลาด: " + (t.message ?: t.javaClass.simpleName)) }
            }.start()
            return "ok"  // ผลจริงแจ้งผ่าน uninstStep
        }

        /** เปิด/ปิดโหมด kiosk */
        @JavascriptInterface
        fun setKiosk(on: Boolean) {
            if (!trustedCaller()) return
            runOnUiThread { setKioskMode(on) }
        }

        /** blank ซ่อน */
        @JavascriptInterface
        fun blank(on: Boolean) {
            if (!trustedCaller()) return
            runOnUiThread { setBlank(on) }
        }

        /** สั่งพัก/ปลุกจอ */
        @JavascriptInterface
        fun screenSleep(sleep: Boolean) {
            if (!trustedCaller()) return
            getSleeper().request(sleep, 0)
        }
    }
}
