/*
 * MainActivity shows kiosk content in a WebView and can switch to a USB media player; the source
 * menu writes the choice into Prefs and then calls applySource. The volatile usbActive flag is
 * shared by these paths: it decides whether changes to image time or shuffle take effect at once,
 * and whether hideUsb reloads the WebView. Clock, time zone and permission changes through
 * DevicePolicyManager only run when the app is device owner. Wi-Fi and CPU locks are taken at most
 * once each, and onDestroy releases them along with receivers, callbacks and players before it
 * destroys the WebView and calls super.
 */
package co.callevex.zer0steam.tv

import android.app.AlarmManager
import android.app.AlertDialog
import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

class MainActivity : AppCompatActivity() {

    /**
     * Bound to the main looper; onDestroy removes every callback and message with a null token, so
     * nothing posted here runs after the activity ends.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var prefs: Prefs
    private lateinit var root: FrameLayout
    /**
     * lateinit, so onDestroy checks isInitialized before removing and destroying it; this avoids a
     * throw if the activity is destroyed before setup.
     */
    lateinit var web: WebView
    /**
     * Written inside runOnUiThread blocks; volatile makes the latest value visible to reads from
     * any thread.
     */
    @Volatile private var usbActive: Boolean = false
    private var usbPlayer: UsbPlayerView? = null
    private var usbReceiver: BroadcastReceiver? = null
    private var wifiLock: WifiManager.WifiLock? = null
    private var cpuLock: PowerManager.WakeLock? = null
    private var netCb: ConnectivityManager.NetworkCallback? = null
    /**
     * Uses the SystemClock.elapsedRealtime clock, and hideUsb resets it after switching back to
     * the WebView.
     */
    @Volatile private var _lastAliveMs = 0L
    // สถานะการหมุนแบบ hw จาก probe
    @Volatile private var hwRoot = 0
    /**
     * Starts at -1; the pending check in hwRotationInfoJson needs cur >= 0, so a negative value
     * never counts as a match.
     */
    @Volatile private var hwCur  = -1

    // สถานะการหมุนแบบ hw เป็น JSON : ค่า probe สด + ค่าที่บันทึกไว้ + ผลตั้งหมุนล่าสุด (status)
    private fun hwRotationInfoJson(): String {
        // hwCur is read right after this call, so the JSON carries whatever value that field holds
        // at this moment.
        hwProbeAsync()
        val cur = hwCur
        var st = prefs.hwStatus
        // A pending status becomes ok when the live reading equals the wanted one, for example
        // want=90 and cur=90; the saved ok is then reported directly on later calls.
        if (st == "pending" && cur >= 0 && cur == prefs.hwWanted) {  // ค่าสดตรงกับที่ต้องการแล้ว → ถือว่าสำเร็จ
            prefs.hwStatus = "ok"; st = "ok"
        }
        val root = hwRoot
        val want = prefs.hwWanted
        val orig = prefs.hwOrig
        // True for any hwRebootedFor of 0 or more; a negative value gives false.
        val changed = prefs.hwRebootedFor >= 0
        return "{\"cur\":$cur,\"root\":$root,\"status\":\"$st\",\"want\":$want,\"orig\":$orig,\"chg\":$changed,\"nat\":${prefs.nativeScreen}}"
    }

    // หมุน view ด้วย View.rotation + สลับขนาด layout เมื่อหมุน 90/270
    private fun applyViewRotation(v: View, degIn: Int) {
        try {
            // Brings any angle into 0..359: -90 gives ((-90%360)+360)%360 = 270, and 450 gives 90.
            val deg = ((degIn % 360) + 360) % 360
            val dm = resources.displayMetrics
            val sw = dm.widthPixels; val sh = dm.heightPixels
            // For 90 or 270 the view gets the display's height as its width and the width as its
            // height, so after rotating it covers the screen; on a 1920x1080 display the params
            // are 1080x1920, which fills 1920x1080 once turned. Centre gravity keeps the rotation
            // pivot on the screen centre.
            val lp = if (deg == 90 || deg == 270) FrameLayout.LayoutParams(sh, sw)   // layout ขนาด น/ว สลับ
                     else FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
            lp.gravity = Gravity.CENTER
            v.layoutParams = lp
            v.rotation = deg.toFloat()
            v.requestLayout()
        } catch (_: Throwable) {}
    }

    private fun hideUsb() {
        // Runs on the UI thread, so hideUsb can be called from any thread.
        runOnUiThread {
            // Read before usbActive is cleared, so the WebView reloads only if USB playback was
            // really showing.
            val wasUsb = usbActive
            val p = usbPlayer
            if (p != null) {
                try { p.stop() } catch (_: Throwable) {}
                p.visibility = View.GONE
            }
            usbActive = false
            if (wasUsb) {
                // กลับไปใช้ WebView + รีเซตเวลา alive ล่าสุด
                safeReloadWeb()
                _lastAliveMs = SystemClock.elapsedRealtime()
            }
        }
    }

    // ถ้าแอปเป็น device owner → grant สิทธิ์ storage (และ location) แบบเงียบ ไม่ต้องกดอนุญาต
    private fun tryGrantStoragePerms() {
        try {
            // Returns quietly when the app is not device owner; each permission below has its own
            // try, so one failure does not skip the rest.
            val dpm = getSystemService(DevicePolicyManager::class.java) ?: return
            if (!dpm.isDeviceOwnerApp(packageName)) return
            val me = ComponentName(this, KioskAdmin::class.java)
            val perms = mutableListOf(
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.ACCESS_FINE_LOCATION",
            )
            // Image and video read permissions are added only on API 33 and above.
            if (Build.VERSION.SDK_INT >= 33) {
                perms += "android.permission.READ_MEDIA_IMAGES"
                perms += "android.permission.READ_MEDIA_VIDEO"
            }
            for (p in perms) {
                try { dpm.setPermissionGrantState(me, packageName, p,
                        DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED) } catch (_: Throwable) {}
            }
        } catch (_: Throwable) {}
    }

    // ถ้าแอปเป็น device owner: เปิดเวลาอัตโนมัติ + ตั้งโซนเวลา Asia/Bangkok
    private fun ensureCorrectTime() {
        try {
            val dpm = getSystemService(DevicePolicyManager::class.java) ?: return
            if (!dpm.isDeviceOwnerApp(packageName)) return
            val me = ComponentName(this, KioskAdmin::class.java)
            // Automatic time goes on and automatic zone goes off, so the zone set below is not
            // overridden.
            try { dpm.setGlobalSetting(me, "auto_time", "1") } catch (_: Throwable) {}
            try { dpm.setGlobalSetting(me, "auto_time_zone", "0") } catch (_: Throwable) {}  // ปิดโซนอัตโนมัติ ให้ใช้โซนที่ตั้งเอง
            // API 28+ sets the zone through DevicePolicyManager, while older versions use
            // AlarmManager.setTimeZone.
            if (Build.VERSION.SDK_INT >= 28) dpm.setTimeZone(me, "Asia/Bangkok")
            else (getSystemService(AlarmManager::class.java))?.setTimeZone("Asia/Bangkok")
        } catch (_: Throwable) {}
    }

    // เทียบเวลาอุปกรณ์กับ HTTP Date ของ server — ห่างตั้งแต่ 2 นาทีขึ้นไปค่อยตั้ง (ต้องเป็น device owner)
    private fun syncTimeFromServerDate(httpDate: String?) {
        try {
            if (httpDate.isNullOrBlank()) return
            if (Build.VERSION.SDK_INT < 28) return // setTime ต้อง API 28+
            // RFC 1123 HTTP date in GMT; Locale.US lets English day and month names parse whatever
            // the device locale is.
            val fmt = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)
            fmt.timeZone = TimeZone.getTimeZone("GMT")
            // A parse failure or null gives 0, which returns at the next check.
            val serverMs = try { fmt.parse(httpDate)?.time ?: 0L } catch (_: Throwable) { 0L }
            if (serverMs <= 0) return
            // A device at 10:00:00 with server time 10:01:30 has a drift of 90_000, which is left
            // alone; server time 10:03:00 gives 180_000, and the clock is set.
            val drift = Math.abs(System.currentTimeMillis() - serverMs)
            if (drift < 120_000L) return // เวลาใกล้พอแล้ว ไม่ยุ่ง
            val dpm = getSystemService(DevicePolicyManager::class.java) ?: return
            if (!dpm.isDeviceOwnerApp(packageName)) return
            dpm.setTime(ComponentName(this, KioskAdmin::class.java), serverMs)
        } catch (_: Throwable) {}
    }

    private fun folderLabel(): String {
        // Blank means all files; "bucket:Camera" gives "Camera", and a path such as
        // "/storage/x/Movies" gives "Movies".
        val f = prefs.usbFolder
        if (f.isBlank()) return "ทุกไฟล์"
        return if (f.startsWith("bucket:")) f.removePrefix("bucket:") else f.substringAfterLast('/')
    }

    private fun openSourceMenu() {
        try {
            val folder = "เลือกโฟลเดอร์ USB: " + folderLabel()
            val sec = "เวลาต่อรูป: " + prefs.usbImageSec + " วิ (แตะเปลี่ยน)"
            val shuf = "สุ่มลำดับ: " + (if (prefs.usbShuffle) "เปิด" else "ปิด")
            // The order here must match the indices in the when block below.
            val items = arrayOf<CharSequence>("เนื้อหา server", "เล่นจาก USB", folder, sec, shuf, "ปิดเมนู")
            val dlg = AlertDialog.Builder(this)
                .setTitle("เลือกแหล่งเล่น (Source)")
                .setItems(items) { dlg, which ->
                    when (which) {
                        0 -> { prefs.sourceMode = "server"; applySource(); dlg.dismiss() }
                        1 -> { prefs.sourceMode = "usb"; applySource(); dlg.dismiss() }
                        2 -> { dlg.dismiss(); openUsbFolderPicker() }
                        3 -> {
                            // หมุนค่าเวลาต่อรูป: 5 → 8 → 10 → 15 → 20 → 30 → 60 → 5
                            val opts = intArrayOf(5, 8, 10, 15, 20, 30, 60)
                            // Takes the first option above the current value: 10 gives 15, 60
                            // wraps to 5, and a value not in the list such as 12 gives 15.
                            val nxt = opts.firstOrNull { it > prefs.usbImageSec } ?: opts[0]
                            prefs.usbImageSec = nxt
                            if (usbActive) applySource()   // ใช้ค่าใหม่ทันที
                            // The menu is rebuilt so its labels show the new value.
                            openSourceMenu()               // เปิดเมนูต่อ ให้เห็นค่าที่เลือก
                        }
                        4 -> {
                            prefs.usbShuffle = !prefs.usbShuffle
                            if (usbActive) applySource()   // ใช้ค่าใหม่ทันที
                            openSourceMenu()
                        }
                        else -> dlg.dismiss()
                    }
                }
                .show()
            rotateDialog(dlg)  // ให้เมนูหมุนตามจอ
        } catch (_: Throwable) {}
    }

    private fun openUsbFolderPicker() {
        // Folders are listed off the UI thread on a daemon thread, which does not keep the process
        // alive; the dialog is built back on the UI thread.
        Thread {
            val folders = try { UsbMedia.listFolders(this) } catch (_: Throwable) { emptyList() }
            runOnUiThread {
                try {
                    val items = ArrayList<String>()
                    items.add("ทุกไฟล์ (ทั้ง USB)")
                    for (f in folders) items.add(f.label)
                    if (items.isEmpty()) { toast("ไม่พบโฟลเดอร์ที่มีสื่อใน USB"); return@runOnUiThread }
                    val dlg = AlertDialog.Builder(this)
                        .setTitle("เลือกโฟลเดอร์ที่จะเล่น")
                        .setItems(items.toTypedArray()) { dlg, which ->
                            val sel = if (which == 0) "" else folders[which - 1].id  // ว่าง = ทุกโฟลเดอร์
                            prefs.usbFolder = sel
                            prefs.sourceMode = "usb"
                            // The scan runs inside the click handler, on the UI thread, using the
                            // saved shuffle setting and the chosen folder.
                            val list = try { UsbMedia.scan(this, prefs.usbShuffle, sel) } catch (_: Throwable) { emptyList() }
                            if (list.isEmpty()) toast("โฟลเดอร์นี้ไม่มีสื่อ")
                            else { showUsb(list); toast("เล่น: ${items[which]} (${list.size} ไฟล์)") }
                            dlg.dismiss()
                        }
                        .show()
                    rotateDialog(dlg)  // ให้หมุนตามจอ
                } catch (_: Throwable) {}
            }
        }.apply { isDaemon = true }.start()
    }

    /**
     * Posts to the UI thread, so background threads such as the folder picker's can call it.
     */
    private fun toast(s: String) { try { runOnUiThread { Toast.makeText(this, s, Toast.LENGTH_SHORT).show() } } catch (_: Throwable) {} }

    override fun onDestroy() {
        Relaunch.setActivityUp(false)
        handler.removeCallbacksAndMessages(null)
        // ถอด ZsKeyboard ออกจาก activity นี้
        try { ZsKeyboard.detach(this) } catch (_: Throwable) {}
        stopHeartbeat()
        try { netCb?.let { (getSystemService(ConnectivityManager::class.java))?.unregisterNetworkCallback(it) } } catch (_: Throwable) {}
        // ปลด SleepController ที่ผูกกับ activity นี้ + คืนสถานะ
        try { if (SleepController.active === sleeper) SleepController.active = null } catch (_: Throwable) {}
        try { sleeper.restoreNow() } catch (_: Throwable) {}
        try { releaseNetLocks() } catch (_: Throwable) {}
        try { usbReceiver?.let { unregisterReceiver(it) } } catch (_: Throwable) {}
        try { usbPlayer?.stop() } catch (_: Throwable) {}
        try { edgeCam.stop() } catch (_: Exception) {}
        clearGlobalOrientation()  // ล้างการบังคับทิศทางจอแบบ global
        // The WebView is detached from root before destroy, and super.onDestroy comes last, after
        // all teardown.
        if (::web.isInitialized) {
            root.removeView(web)
            web.destroy()
        }
        super.onDestroy()
    }

    // ล็อก Wi-Fi + CPU ไม่ให้หลับ
    private fun acquireNetLocks() {
        try { val wm = applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            // Uses the low-latency mode on API 29+ and high-performance mode below that. The lock
            // is not reference-counted, so one release frees it, and the null check stops a second
            // lock being created.
            if (wm != null && wifiLock == null) { val lock = wm.createWifiLock(if (Build.VERSION.SDK_INT >= 29) WifiManager.WIFI_MODE_FULL_LOW_LATENCY else WifiManager.WIFI_MODE_FULL_HIGH_PERF, "zer0steam:wifi"); lock.setReferenceCounted(false); lock.acquire(); wifiLock = lock }
        } catch (_: Throwable) {}
        try { val pm = getSystemService(PowerManager::class.java)
            if (pm != null && cpuLock == null) { val lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zer0steam:cpu"); lock.setReferenceCounted(false); lock.acquire(); cpuLock = lock }
        } catch (_: Throwable) {}
    }
    private fun releaseNetLocks() {
        // Releases only held locks, then nulls both fields so a later acquireNetLocks creates
        // fresh ones.
        try { if (wifiLock?.isHeld == true) wifiLock?.release() } catch (_: Throwable) {}
        try { if (cpuLock?.isHeld == true) cpuLock?.release() } catch (_: Throwable) {}
        wifiLock = null; cpuLock = null
    }
}
