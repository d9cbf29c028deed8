package co.callevex.zer0steam.tv

import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.os.Build
import android.os.Debug
import android.os.SystemClock
import android.util.Log
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import java.security.cert.X509Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    private lateinit var prefs: Prefs
    lateinit var web: WebView

    private var escapeUntil = 0L
    @Volatile private var usbActive = false

    // reboot health
    @Volatile private var _srvOkMs = 0L       // elapsedRealtime ที่ heartbeat reach server OK ล่าสุด
    @Volatile private var _realAliveMs = 0L   // elapsedRealtime ที่เห็น signal alive จริงล่าสุด
    @Volatile private var _arbBlockLogMs = 0L // rate-limit log "auto-reboot skipped"
    @Volatile private var _pageLoadAtMs = 0L   // elapsedRealtime ตอน page ถูก load
    @Volatile private var _aliveSinceLoad = false  // เคยเห็น alive หลัง load แล้ว
    @Volatile private var _lastAliveMs = 0L
    @Volatile private var _staleNudged = false
    @Volatile private var _lastMemReloadMs = 0L
    @Volatile private var _sseSeen = false          // server เพิ่งเห็น SSE push alive (= stream ยังต่อ)
    @Volatile private var _webAgoSec = 0            // sec เงียบฝั่ง web (server report), -1 = ไม่มีค่า
    @Volatile private var _lastSseNudgeMs = 0L      // rate-limit nudge (`__zsNetBack`) รอบละ 1
    @Volatile private var _sseMissRounds = 0         // sse-missing consecutive rounds
    @Volatile private var _lastSseReloadMs = 0L      // cooldown ของ sse-missing reload
    @Volatile private var _t401SinceMs = 0L    // ส่งใน ping เป็น `t401` (วินาที) เมื่อ > 0
    @Volatile private var _hbThread: Thread? = null

    companion object

    private fun autoRebootCheck() {
        val now = SystemClock.elapsedRealtime()
        if (_srvOkMs == 0L) _srvOkMs = now
        if (_realAliveMs == 0L) _realAliveMs = now
        val h = prefs.autoRebootH
        if (h > 0 && !usbActive && !getSleeper().sleeping && prefs.isConfigured() && now >= escapeUntil) {
            val limit = h * 3_600_000L
            val reason = when {
                now - _srvOkMs > limit -> "offline"
                now - _realAliveMs > limit -> "stuck"
                else -> return
            }
            val wall = System.currentTimeMillis()
            // จำกัดไม่เกิน 2 ครั้งใน 24 ชม.
            val recent = prefs.autoRebootLog.split(',')
                .mapNotNull { it.trim().toLongOrNull() }
                .filter { wall - it in 0..86_400_000L }
            if (recent.size >= 2) {
                if (now - _arbBlockLogMs > 3_600_000L) {
                    _arbBlockLogMs = now
                    Log.w("ZSREBOOT", "auto-reboot skipped: 2 in 24h already ($reason)")
                }
                return
            }
            prefs.autoRebootLog = (recent + wall).joinToString(",")
            prefs.autoRebootLast = "$reason@${wall / 1000}@$h"
            Log.w("ZSREBOOT", "auto-reboot: $reason > ${h}h")
            _srvOkMs = now
            _realAliveMs = now
            try {
                val dpm = getSystemService(DevicePolicyManager::class.java)
                if (dpm != null && Build.VERSION.SDK_INT >= 24 && dpm.isDeviceOwnerApp(packageName)) {
                    dpm.reboot(ComponentName(this, KioskAdmin::class.java))
                    return
                }
            } catch (_: Throwable) {}
            try { runCmd(arrayOf("su", "-c", "reboot"), 6000L) } catch (_: Throwable) {}
            return
        }
        _srvOkMs = now
        _realAliveMs = now
    }

    private fun startHeartbeat() {
        if (_hbThread != null) return
        val me = this
        _lastAliveMs = SystemClock.elapsedRealtime()
        _hbThread = Thread({
            while (!Thread.currentThread().isInterrupted) {
                try {
                    val b = me.prefs.baseUrl()
                    if (b.isNotEmpty()) {
                        val u = URL("$b/api/tv/ping")
                        val c = u.openConnection() as HttpURLConnection
                        c.connectTimeout = 5000; c.readTimeout = 5000
                        c.requestMethod = "POST"; c.doOutput = true
                        c.setRequestProperty("Content-Type", "application/json")
                        if (c is HttpsURLConnection && me.prefs.allowSelfSigned) {
                            try {
                                val ctx = SSLContext.getInstance("TLS")
                                ctx.init(null, arrayOf<TrustManager>(object : X509TrustManager {
                                    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
                                    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
                                    override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
                                }), SecureRandom())
                                c.sslSocketFactory = ctx.socketFactory
                                c.hostnameVerifier = HostnameVerifier { _, _ -> true }
                            } catch (_: Exception) {}
                        }
                        // body: native + hwid/devlic/caps/t401/arb เท่าที่มี
                        val pbody = try {
                            val hwid = me.prefs.hwid
                            val devlic = me.prefs.devlic
                            val sb = StringBuilder("{\"native\":1")
                            if (hwid.isNotBlank()) {
                                sb.append(",\"hwid\":")
                                sb.append(JSONObject.quote(hwid))
                            }
                            if (devlic.isNotBlank()) {
                                sb.append(",\"devlic\":")
                                sb.append(JSONObject.quote(devlic))
                            }
                            try {
                                val caps = DevCaps.json(me.applicationContext)
                                if (caps.length > 2) {
                                    sb.append(",\"caps\":")
                                    sb.append(caps)
                                }
                            } catch (_: Exception) {}
                            try {
                                val since = me._t401SinceMs
                                if (since > 0L) {
                                    sb.append(",\"t401\":")
                                    sb.append((SystemClock.elapsedRealtime() - since) / 1000)
                                }
                            } catch (_: Exception) {}
                            try {
                                val arbLast = me.prefs.autoRebootLast
                                if (arbLast.isNotBlank()) {
                                    sb.append(",\"arb\":")
                                    sb.append(JSONObject.quote(arbLast))
                                }
                            } catch (_: Exception) {}
                            sb.append("}").toString()
                        } catch (_: Exception) { "{\"native\":1}" }
                        c.outputStream.use { it.write(pbody.toByteArray(Charsets.UTF_8)) }
                        val code = c.responseCode
                        // Date header ของ ping = เวลา server ปัจจุบัน
                        val dateHdr = try { c.getHeaderField("Date") } catch (_: Throwable) { null }
                        // อ่าน body เฉพาะเมื่อ 2xx
                        val body = if (code in 200..299) {
                            try { c.inputStream.bufferedReader().use { r -> r.readText() } } catch (_: Throwable) { "" }
                        } else ""
                        c.disconnect()
                        if (code in 200..299) {
                            me._srvOkMs = android.os.SystemClock.elapsedRealtime()
                            // arbH จาก server: รับเฉพาะ 0-168
                            try {
                                if (body.contains("\"arbH\"")) {
                                    val arb = org.json.JSONObject(body).optInt("arbH", -1)
                                    if (arb in 0..168 && arb != me.prefs.autoRebootH) me.prefs.autoRebootH = arb
                                }
                            } catch (_: Throwable) {}
                        }
                        try { me.syncTimeFromServerDate(dateHdr) } catch (_: Throwable) {}
                        if (body.contains("\"exitMenu\":1")) {
                            try { SetupActivity.requestExitFromServer() } catch (_: Throwable) {}
                        }
                        // sleep control: server ส่ง {"sleep":...,"wakeAt":...,"sleepMode":...} → SleepController
                        try {
                            if (body.isNotEmpty() && body.contains("\"sleep\"")) {
                                val o = org.json.JSONObject(body)
                                me.getSleeper().serverRequest(
                                    o.optBoolean("sleep", false), o.optLong("wakeAt", 0L),
                                    o.optString("sleepMode", ""))
                                me._sseSeen = o.optBoolean("sse", false)
                                me._webAgoSec = try { o.optInt("webAgo", -1) } catch (_: Throwable) { -1 }
                                try { KeepAlive.setIntervalMin(o.optInt("kaMin", 5)) } catch (_: Throwable) {}
                                try { WifiKeep.setFromPing(o.optInt("wkSec", 30), o.optInt("wkRebootMin", 0)) } catch (_: Throwable) {}
                                // SSE ยังต่อและ web ไม่เงียบเกิน 30s → นับว่า alive
                                val webFresh = _webAgoSec <= 30
                                if (_sseSeen && webFresh) {
                                    me._lastAliveMs = android.os.SystemClock.elapsedRealtime()
                                    me._realAliveMs = me._lastAliveMs
                                    me._staleNudged = false
                                    me._sseMissRounds = 0
                                }
                            }
                        } catch (_: Throwable) {}
                        // sse-missing: server ไม่เห็น SSE หรือ web เงียบ 40-3600s → nudge, ซ้ำ ≥2 รอบ → reload
                        val webSilent = _webAgoSec in 40..3600
                        if (!usbActive && !getSleeper().sleeping && code in 200..299 && (!_sseSeen || webSilent)
                            && prefs.isConfigured() && body.contains("\"sse\"")) {
                            val nowW = android.os.SystemClock.elapsedRealtime()
                            if (nowW - _lastSseNudgeMs > 15_000) {
                                _lastSseNudgeMs = nowW
                                _sseMissRounds++
                                runOnUiThread { try { if (::web.isInitialized) web.evaluateJavascript("try{window.__zsNetBack&&window.__zsNetBack()}catch(e){}", null) } catch (_: Throwable) {} }
                                val cooldownOk = _lastSseReloadMs == 0L || nowW - _lastSseReloadMs > 180_000
                                val pageOk = _aliveSinceLoad && _pageLoadAtMs > 0 && nowW - _pageLoadAtMs > 60_000
                                if (_sseMissRounds >= 2 && nowW - _lastAliveMs > 30_000 && cooldownOk && pageOk) {
                                    val staleFor = (nowW - _lastAliveMs) / 1000
                                    _sseMissRounds = 0; _lastSseReloadMs = nowW
                                    _lastAliveMs = nowW
                                    me._staleNudged = false
                                    android.util.Log.w("ZSRELOAD", "sse-missing: หน้าเว็บเงียบ ${staleFor}s และ server ไม่เห็น SSE → reload")
                                    safeReloadWeb()
                                }
                            }
                        }
                        // alive-stale: เงียบ >75s → nudge ก่อน 1 ครั้ง, ยังเงียบต่อ → reload
                        if (!usbActive && !getSleeper().sleeping && code in 200..299 && _lastAliveMs > 0
                            && android.os.SystemClock.elapsedRealtime() - _lastAliveMs > 75000) {
                            if (!_staleNudged) {
                                _staleNudged = true
                                _lastAliveMs = android.os.SystemClock.elapsedRealtime() - 45_000
                                android.util.Log.w("ZSRELOAD", "alive-stale nudge")
                                runOnUiThread {
                                    try { if (::web.isInitialized) web.evaluateJavascript("try{window.__zsNetBack&&window.__zsNetBack()}catch(e){}", null) } catch (_: Throwable) {}
                                }
                            } else {
                                _staleNudged = false
                                _lastAliveMs = android.os.SystemClock.elapsedRealtime()
                                android.util.Log.w("ZSRELOAD", "alive-stale")
                                safeReloadWeb()
                            }
                        }
                    }
                } catch (_: Throwable) {}
                // memory watchdog ทุก ≥10 นาที: pss เกิน cap หรือ RAM ระบบใช้ ≥50% ขณะ pss ≥400MB → reload
                try {
                    if (!usbActive && !getSleeper().sleeping) {
                        val now = SystemClock.elapsedRealtime()
                        if (now - _lastMemReloadMs > 600_000L) {
                            val mi = Debug.MemoryInfo()
                            Debug.getMemoryInfo(mi)
                            val pssMb = mi.totalPss / 1024L
                            val am = me.getSystemService(ActivityManager::class.java)
                            val ami = ActivityManager.MemoryInfo()
                            am?.getMemoryInfo(ami)
                            val cap = maxOf(500L, ami.totalMem / 1_048_576L * 35L / 100L)
                            val usedPct = if (ami.totalMem > 0L) (ami.totalMem - ami.availMem) * 100L / ami.totalMem else 0L
                            if (pssMb > cap || usedPct >= 50L && pssMb >= 400L) {
                                _lastMemReloadMs = now
                                Log.w("ZSRELOAD", "memory pss=$pssMb usedPct=$usedPct cap=$cap")
                                safeReloadWeb()
                            }
                        }
                    }
                } catch (_: Throwable) {}
                try { me.autoRebootCheck() } catch (_: Throwable) {}
                try { Thread.sleep(10_000L) } catch (_: InterruptedException) { break }
            }
        }, "zs-heartbeat").apply { isDaemon = true }
        _hbThread!!.start()
    }
    private fun stopHeartbeat() {
        try { _hbThread?.interrupt() } catch (_: Exception) {}
        _hbThread = null
    }
}
