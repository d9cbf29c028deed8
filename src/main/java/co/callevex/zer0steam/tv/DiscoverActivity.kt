/*
 * Finds a server on the local network and hands the chosen host to the app's main screen.
 * startScan runs an NSD browse and a subnet sweep side by side, and both feed results into one map
 * keyed by host. decide() then picks an outcome: a single server connects at once, several become
 * buttons, and none falls back to a cloud relay after a short wait. Every connect path first sets
 * the connected flag and stops discovery, so late callbacks and delayed tasks do nothing. Host,
 * HTTPS flag and token go into Prefs before MainActivity starts, and a missing token is fetched on
 * a background thread first.
 */
package co.callevex.zer0steam.tv

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.LinkedHashMap
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import org.json.JSONObject

/**
 * Receives the sweep's progress and completion through Discovery.Listener, while NSD hits arrive
 * through the lambda passed to NsdDiscovery.
 */
class DiscoverActivity : AppCompatActivity(), Discovery.Listener {

    private lateinit var prefs: Prefs
    private lateinit var status: TextView
    private lateinit var progress: ProgressBar
    private lateinit var results: LinearLayout
    private lateinit var btnRetry: Button
    private lateinit var btnManual: Button
    private lateinit var etIp: EditText
    private lateinit var btnGo: Button

    /**
     * Both stay null between scans and after stopDiscovery, so the safe-call cancels there do
     * nothing.
     */
    private var handle: Discovery.Handle? = null
    private var nsd: NsdDiscovery? = null
    /**
     * Every delayed task runs on the main thread through this handler, which lets stopDiscovery
     * drop them all at once.
     */
    private val ui = Handler(Looper.getMainLooper())
    /** รวมเซิร์ฟเวอร์ที่เจอ (dedupe ตาม host) */
    private val merged = LinkedHashMap<String, Discovery.Server>()
    private var connected = false   // กันเข้าซ้ำ
    /**
     * Set when the sweep completes or the NSD grace period ends, and decide() acts only after
     * that.
     */
    private var scanDone = false
    /**
     * Ensures one grace timer per scan, however many NSD hits arrive.
     */
    private var nsdFinalizeScheduled = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        setContentView(R.layout.activity_discover)

        status = findViewById(R.id.dStatus)
        progress = findViewById(R.id.dProgress)
        results = findViewById(R.id.dResults)
        btnRetry = findViewById(R.id.dRetry)
        btnManual = findViewById(R.id.dManual)
        etIp = findViewById(R.id.dIp)
        btnGo = findViewById(R.id.dGo)

        btnRetry.setOnClickListener { startScan() }
        btnManual.setOnClickListener { openManual() }
        btnGo.setOnClickListener { connectManual() }

        startScan()
    }

    private fun startScan() {
        // Clears any fallback or grace timer from an earlier scan, so it cannot fire into this
        // one.
        stopDiscovery()
        merged.clear()
        scanDone = false
        connected = false
        nsdFinalizeScheduled = false
        results.removeAllViews()
        results.visibility = View.GONE
        btnRetry.visibility = View.GONE
        progress.visibility = View.VISIBLE
        status.text = getString(R.string.discover_intro) +
            "\n📡 ตั้งค่าจากระยะไกล — PIN: ${SetupServer.pin}"

        // ค้นหาผ่าน mDNS/NSD
        nsd = NsdDiscovery(this) { onServer(it, fromNsd = true) }.also { it.start() }
        // subnet sweep ทำควบคู่กัน
        handle = Discovery.start(this)
    }

    // ───── รวมผลทุกช่องทาง ─────
    private fun onServer(s: Discovery.Server, fromNsd: Boolean) {
        // After a connect path has run, late results from either source are ignored.
        if (connected) return
        merged[s.host] = s
        renderResults()
        // Only the first NSD hit starts the grace timer, and every other result goes to decide(),
        // which waits until scanDone. Example: NSD finds A at 0 ms and B at 500 ms; at 1200 ms the
        // sweep is cancelled and decide() sees two entries, so it shows buttons.
        if (fromNsd && !nsdFinalizeScheduled && !scanDone) {
            // เจอจาก mDNS → รอหน่อยเผื่อมีอีกเครื่อง แล้วปิด sweep เข้าหน้าแอปเลย
            nsdFinalizeScheduled = true
            ui.postDelayed({
                if (!connected) {
                    handle?.cancel()      // หยุด sweep
                    scanDone = true
                    progress.visibility = View.GONE
                    decide()
                }
            }, NSD_GRACE_MS)
        } else {
            decide()
        }
    }

    override fun onProgress(done: Int, total: Int) {
        // Progress text shows only while nothing is found, so it cannot overwrite a result
        // message.
        if (!scanDone && merged.isEmpty()) {
            status.text = getString(R.string.discover_scanning, done, total)
        }
    }

    override fun onComplete(found: List<Discovery.Server>) {
        // Existing entries are kept, so a host already reported by NSD keeps its NSD data over the
        // sweep's copy.
        found.forEach { if (merged[it.host] == null) merged[it.host] = it }
        scanDone = true
        progress.visibility = View.GONE
        renderResults()
        decide()
    }

    private fun decide() {
        // Nothing is chosen until the sweep or the NSD grace period has finished.
        if (connected || !scanDone) return
        when {
            merged.isEmpty() -> {
                status.text = "ไม่พบเซิร์ฟเวอร์ในวง LAN — กำลังใช้ Cloud…\n"
                    .plus("กด \"ลองใหม่\" เพื่อสแกน LAN อีกครั้ง หรือ \"ตั้งค่าเอง\"")
                btnRetry.visibility = View.VISIBLE
                btnRetry.requestFocus()
                // รอสั้น ๆ แล้ว fallback ไป Cloud อัตโนมัติ
                ui.postDelayed({
                    // Rechecked when the task runs because a result or a connect may have arrived
                    // during the 2500 ms wait.
                    if (!connected && merged.isEmpty()) connectToCloud()
                }, 2500)
            }
            // With exactly one server, it connects without asking the user.
            merged.size == 1 -> connectTo(merged.values.first())
            else -> {
                status.text = getString(R.string.discover_found_multi, merged.size)
                btnRetry.visibility = View.VISIBLE
                results.getChildAt(0)?.requestFocus()
            }
        }
    }

    /**
     * Rebuilds every button from the map, in insertion order, on each call.
     */
    private fun renderResults() {
        results.removeAllViews()
        if (merged.isEmpty()) { results.visibility = View.GONE; return }
        results.visibility = View.VISIBLE
        merged.values.forEach { s -> results.addView(resultButton(s)) }
    }

    private fun resultButton(s: Discovery.Server): Button {
        val b = Button(this)
        val lp = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        lp.topMargin = dp(8)
        b.layoutParams = lp
        // For example, name "Den", display D and version "2" give "Den · D  (v2)". A blank name or
        // "zer0-steam" shows the display alone.
        val label = if (s.name.isBlank() || s.name == "zer0-steam") s.display
            else "${s.name} · ${s.display}"
        b.text = if (s.version.isNotBlank()) "$label  (v${s.version})" else label
        b.setOnClickListener { connectTo(s) }
        return b
    }

    /** Cloud relay default — ถอยไปใช้เมื่อไม่พบใน LAN */
    private fun connectToCloud() {
        if (connected) return
        connected = true
        stopDiscovery()
        // The cloud path always uses plain HTTP and clears any stored token.
        prefs.host = CLOUD_HOST
        prefs.useHttps = false
        prefs.token = ""
        status.text = getString(R.string.discover_connecting, CLOUD_HOST)
        goToKiosk()
    }

    private fun connectTo(s: Discovery.Server) {
        if (connected) return
        connected = true
        stopDiscovery()
        // The pref stores s.display, while a token fetch uses s.host and s.port.
        prefs.host = s.display
        prefs.useHttps = s.https
        status.text = getString(R.string.discover_connecting, s.display)

        // เซิร์ฟเวอร์ต้องใช้ token แต่ยังไม่มี → ขอ token จากเซิร์ฟเวอร์ก่อน
        if (s.tokenRequired && prefs.token.isBlank()) {
            fetchTokenThenGo(s)
        } else {
            goToKiosk()
        }
    }

    private fun goToKiosk() {
        // CLEAR_TASK with NEW_TASK makes MainActivity the root of a fresh task, so Back does not
        // return here.
        startActivity(Intent(this, MainActivity::class.java)
            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
        finish()
    }

    /**
     * ดึง token จาก /api/tv-token แบบ async (ลองสูงสุด 3 ครั้ง).
     * ดึงไม่ได้ → ไป SetupActivity.
     */
    private fun fetchTokenThenGo(s: Discovery.Server) {
        Thread {
            var token = ""
            var attempts = 0
            // Makes up to three attempts, with 400 ms between failures and no pause after the last
            // one.
            while (token.isBlank() && attempts < 3) {
                token = fetchTokenOnce(s.host, s.port, s.https)
                attempts++
                if (token.isBlank() && attempts < 3) {
                    try { Thread.sleep(400) } catch (_: Exception) {}
                }
            }
            // Prefs and navigation change on the main thread. When every attempt fails, the user
            // is sent to SetupActivity.
            ui.post {
                if (token.isNotBlank()) {
                    prefs.token = token
                    goToKiosk()
                } else {
                    startActivity(Intent(this, SetupActivity::class.java))
                    finish()
                }
            }
        }.apply { isDaemon = true }.start()
    }

    private fun connectManual() {
        val host = etIp.text.toString().trim()
            .replace(Regex("^https?://", RegexOption.IGNORE_CASE), "").trimEnd('/')
        if (host.isEmpty()) { etIp.error = getString(R.string.host_required); return }
        val withPort = if (host.contains(":")) host else "$host:8088"
        val portN = withPort.substringAfter(":").toIntOrNull() ?: 8088
        val https = portN == 8443   // พอร์ต 8443 = https
        // Checked after validation, so an empty field still shows its error.
        if (connected) return
        connected = true
        stopDiscovery()
        prefs.host = withPort
        prefs.useHttps = https
        status.text = getString(R.string.discover_connecting, withPort)

        // ลองดึง token (retry 2 ครั้ง) แล้วเข้าหน้าแอปไม่ว่าจะได้หรือไม่
        val hostOnly = withPort.substringBefore(":")
        Thread {
            var token = ""
            var attempts = 0
            // Makes two attempts with no pause. Unlike the discovery path, it opens the main
            // screen even without a token.
            while (token.isBlank() && attempts < 2) {
                token = fetchTokenOnce(hostOnly, portN, https)
                attempts++
            }
            ui.post {
                if (token.isNotBlank()) prefs.token = token
                goToKiosk()
            }
        }.apply { isDaemon = true }.start()
    }

    private fun openManual() {
        stopDiscovery()
        startActivity(Intent(this, SetupActivity::class.java))
        finish()
    }

    private fun stopDiscovery() {
        // With a null token this also removes any token result posted but not yet run, for example
        // when called from onDestroy.
        ui.removeCallbacksAndMessages(null)   // ยกเลิก scheduled finalize/fallback
        handle?.cancel()
        handle = null
        nsd?.stop()
        nsd = null
    }

    override fun onDestroy() {
        stopDiscovery()
        super.onDestroy()
    }

    /**
     * Truncates toward zero, so 8 at density 1.5 gives 12 px.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    companion object {
        // Cloud relay default — ใช้เมื่อ LAN discovery ไม่พบ
        private const val CLOUD_HOST = "cloud-relay.example:8088"
        // หาเจอจาก NSD แรกแล้วรออีกหน่อยเผื่อมีอีกเครื่อง (multi-server) ก่อนปิด sweep
        private const val NSD_GRACE_MS = 1200L

        // Returns the JSON "token" field. Any failure yields "": an exception, a non-200 status,
        // an empty body or a missing field. Callers treat a blank result as failure.
        internal fun fetchTokenOnce(host: String, port: Int, https: Boolean): String {
            return try {
                val scheme = if (https) "https" else "http"
                val url = URL("$scheme://$host:$port/api/tv-token")
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    if (this is HttpsURLConnection) {
                        sslSocketFactory = trustAllFactory()
                        hostnameVerifier = HostnameVerifier { _, _ -> true }
                    }
                    // These timeouts bound each attempt, so three failed attempts take at most
                    // about 18.8 s including the sleeps.
                    connectTimeout = 2500
                    readTimeout = 3500
                    requestMethod = "GET"
                }
                // The body is read only on 200. Any other status returns "" without reading the
                // error stream.
                val text = if (conn.responseCode != 200) "" else
                    conn.inputStream.bufferedReader().use { it.readText() }
                conn.disconnect()
                if (text.isNotBlank()) JSONObject(text).optString("token", "") else ""
            } catch (_: Exception) { "" }
        }

        internal fun trustAllFactory(): SSLSocketFactory {
            val tm = object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
                override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}
                override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
            }
            val trustAll = arrayOf<TrustManager>(tm)
            val sc = SSLContext.getInstance("TLS")
            sc.init(null, trustAll, SecureRandom())
            return sc.socketFactory
        }
    }
}
