/*
 * Hosts the app's full-screen WebView and keeps it running through network drops, rotation changes
 * and hidden setup gestures. A network callback sets _netUp and starts netRecoverAttempt. That
 * loop polls on the main handler, nudges the page through a JavaScript hook, and reloads only
 * after a grace period or once after booting offline. Screen rotation comes either from a stored
 * system mount (applySysMount) or is reset to native (applyNativeScreen), and both end by
 * re-placing the two corner tap targets. Keys go to TouchMap and ZsKeyboard first, then BACK, MENU
 * and media keys open setup or the source menu.
 */
package co.callevex.zer0steam.tv

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.net.Inet4Address
import java.net.NetworkInterface
import org.json.JSONTokener

class MainActivity : AppCompatActivity() {
    private lateinit var prefs: Prefs
    internal lateinit var web: WebView
    private lateinit var root: FrameLayout
    private lateinit var overlay: TextView

    /**
     * Bound to the main looper, so every delayed recovery step runs on the UI thread and may touch
     * web and overlay directly.
     */
    private val handler = Handler(Looper.getMainLooper())


    internal var webs: WebViewManager? = null
    internal var cams: CamManager? = null
    private var backTaps = 0
    private var lastBackAt = 0L

    /**
     * Volatile because the network callback writes some of these flags while posted main-thread
     * tasks read them.
     */
    @Volatile private var _lastAliveMs = 0L
    @Volatile private var _sseSeen = false
    @Volatile private var _onlineSinceMs = 0L
    @Volatile private var _lastNetReloadMs = 0L
    @Volatile private var _netUp = false
    @Volatile private var _wasOffline = false
    @Volatile private var shellFirst = false
    @Volatile private var usbActive = false
    @Volatile private var nativeOriented = false

    private var usbPlayer: UsbPlayerView? = null
    private var infoView: TextView? = null
    /**
     * Deadline on the elapsedRealtime clock, set 60 s ahead whenever setup is opened.
     */
    private var escapeUntil = 0L
    private var lastStatus: String = ""

    /**
     * Wall-clock time of the previous corner tap, used to reset the five-tap count after a 2.5 s
     * gap.
     */
    private var lastTapAt: Long = 0

    private var lastHwid: String = ""
    private var cornerL: View? = null
    private var cornerR: View? = null
    private var cornerTaps = 0

    /**
     * Each call schedules one check, 3 s later for attempt 0 and 4 s later otherwise. The chain
     * stops when the network is lost, USB mode is active, the WebView is not built yet or the app
     * is unconfigured. While isOnline() fails it retries up to attempt 24: 3 s + 24 × 4 s ≈ 99 s
     * of polling.
     */
    private fun netRecoverAttempt(attempt: Int) {
        handler.postDelayed({
            try {
                if (!_netUp) return@postDelayed
                if (usbActive || !::web.isInitialized || !prefs.isConfigured()) return@postDelayed
                if (!isOnline()) {
                    if (attempt < 24) netRecoverAttempt(attempt + 1)
                    return@postDelayed
                }
                // Puts WebView caching back to normal and clears shellFirst before any reload
                // decision.
                web.settings.cacheMode = android.webkit.WebSettings.LOAD_DEFAULT
                shellFirst = false
                val now = SystemClock.elapsedRealtime()
                // Throttle: at most one network-triggered reload every 30 s, even if several
                // callbacks start parallel chains.
                if (now - _lastNetReloadMs < 30000L) return@postDelayed

                // Page is still alive (recent SSE heartbeat): only reload if we booted from the shell cache
                if (_lastAliveMs > 0L && (now - _lastAliveMs) < 12000L && _sseSeen) {
                    if (_wasOffline) {
                        _wasOffline = false
                        _onlineSinceMs = 0L
                        _lastNetReloadMs = now
                        Log.w("ZSRELOAD", "booted-from-shell-cache → one clean reload for fresh web bundle")
                        safeReloadWeb()
                    } else {
                        _onlineSinceMs = 0L
                    }
                    return@postDelayed
                }
                // Give the page a grace period to recover by itself before forcing a reload
                if (_onlineSinceMs == 0L) _onlineSinceMs = now
                // Example: the first online check stamps t; polls at t+4, t+8 … only call
                // __zsNetBack and reschedule, so a forced reload happens no sooner than t+45 s.
                if (now - _onlineSinceMs < 45_000L) {
                    try { web.evaluateJavascript("try{window.__zsNetBack&&window.__zsNetBack()}catch(e){}", null) } catch (_: Throwable) {}
                    netRecoverAttempt(attempt + 1)
                    return@postDelayed
                }
                // Grace expired: reset the timers, show the reconnecting overlay and reload.
                _onlineSinceMs = 0L
                _lastNetReloadMs = now
                _wasOffline = false
                overlay.visibility = View.VISIBLE
                overlay.text = getString(R.string.reconnecting)
                Log.w("ZSRELOAD", "net-reconnect attempt=$attempt")
                safeReloadWeb()
            } catch (_: Throwable) {}
        }, if (attempt == 0) 3000L else 4000L)
    }

    private var netCb: android.net.ConnectivityManager.NetworkCallback? = null

    /**
     * Only networks with the INTERNET capability trigger the callback. Every onAvailable starts a
     * fresh chain at attempt 0.
     */
    private fun registerNetworkReload() {
        try {
            val manager = getSystemService(ConnectivityManager::class.java) ?: return
            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
            val cb = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    _netUp = true
                    netRecoverAttempt(0)
                }

                override fun onLost(network: Network) {
                    // Clearing _onlineSinceMs means the next reconnection gets a full 45 s grace
                    // period again.
                    _netUp = false
                    _onlineSinceMs = 0L
                }
            }
            // Kept in netCb so the registered callback object stays reachable from the activity.
            netCb = cb
            manager.registerNetworkCallback(request, cb)
        } catch (_: Throwable) {}
    }

    /**
     * Stores the line and redraws the info panel, if it is open.
     */
    private fun setStatus(s: String) {
        lastStatus = s
        refreshInfo()
    }

    private fun refreshInfo() {
        infoView?.text = buildInfoText()
    }

    /**
     * Acts as a toggle. If the panel exists it is removed and the method returns. Otherwise a new
     * panel is added at the top-end corner and the hardware ID is fetched.
     */
    private fun toggleInfo() {
        infoView?.let {
            root.removeView(it)
            infoView = null
            return
        }
        val tv = TextView(this).apply {
            setTextColor(Color.WHITE)
            // About 85 % opaque black, so the panel stays readable over video.
            setBackgroundColor(Color.parseColor("#d9000000"))
            textSize = 12f
            setPadding(dp(14), dp(14), dp(14), dp(14))
            setTextIsSelectable(true)
            text = buildInfoText()
        }
        root.addView(tv, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.TOP or Gravity.END
        ).apply { topMargin = dp(8); rightMargin = dp(8) })
        infoView = tv
        readHwid()
    }

    /**
     * evaluateJavascript hands back the result JSON-encoded. A stored ID "abc" therefore arrives
     * as "\"abc\"" and trim('"') strips the quotes. An empty result or "null" becomes "", so the
     * panel shows "(loading…)".
     */
    private fun readHwid() {
        if (!::web.isInitialized) return
        try {
            web.evaluateJavascript("(localStorage.getItem('zer0_hwid')||'')") { v ->
                val s = v ?: ""
                lastHwid = if (s.isBlank() || s == "null") "" else s.trim('"')
                refreshInfo()
            }
        } catch (_: Exception) {}
    }

    /**
     * Recomputed on every refresh, so the IP, online state and cache stats are queried again each
     * time.
     */
    private fun buildInfoText(): String {
        return buildString {
            append("zer0-steam TV  v").append(buildVersionName()).append('\n')
            append("Server: ").append(prefs.baseUrl().ifBlank { "-" }).append('\n')
            append("Device IP: ").append(localIp()).append('\n')
            append("Status: ").append(lastStatus).append('\n')
            append("Hardware ID: ").append(lastHwid.ifBlank { "(loading…)" }).append('\n')
            append("Network: ").append(if (isOnline()) "online" else "OFFLINE (เล่นจาก cache)").append('\n')
            append("Media cache: ").append(mediaCache.statsJson()).append('\n')
            append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
            append(" · Android ").append(Build.VERSION.RELEASE)
        }
    }

    private fun localIp(): String = try {
        val out = mutableListOf<String>()
        NetworkInterface.getNetworkInterfaces().asSequence()
            .filter { it.isUp && !it.isLoopback }.forEach { ni ->
                ni.inetAddresses.asSequence().forEach { a ->
                    if (a is Inet4Address && !a.isLoopbackAddress) a.hostAddress?.let { out.add(it) }
                }
            }
        out.joinToString(", ").ifEmpty { "-" }
    } catch (_: Exception) { "-" }

    /**
     * A stored mount of 0 or more hands control to applySysMount. Otherwise every rotation setting
     * is reset to 0 and orientation to unspecified. Each step is wrapped separately so one failure
     * does not skip the rest.
     */
    private fun applyNativeScreen() {
        nativeOriented = false
        var mount = -1
        try { mount = prefs.getSysMount() } catch (_: Throwable) {}
        if (mount >= 0) {
            applySysMount(mount)
            return
        }
        try { clearGlobalOrientation(); prefs.setGlobalRotate(false) } catch (_: Throwable) {}
        try { setSysRotation(0) } catch (_: Throwable) {}
        try { requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED } catch (_: Throwable) {}
        prefs.setScreenRotation(0)
        prefs.setNativeRotation(0)
        try {
            if (usbActive) usbPlayer?.let { applyViewRotation(it, 0) }
        } catch (_: Throwable) {}
        placeCorners()
    }

    private fun applySysMount(deg: Int) {
        // Normalises any angle into 0..359, e.g. -90 → 270 and 450 → 90.
        val d = ((deg % 360) + 360) % 360
        val ori = SysMount.orientationFor(d)
        // Sideways mounts are marked natively oriented, so placeCorners treats the content as
        // unrotated.
        nativeOriented = (d == 90 || d == 270)
        // The software screen rotation is zeroed because the system orientation now carries the
        // turn.
        prefs.setScreenRotation(0)
        prefs.setNativeRotation(d)
        try { setSysRotation(d) } catch (_: Throwable) {}
        try {
            if (d == 0) {
                clearGlobalOrientation()
                prefs.setGlobalRotate(false)
            } else {
                // Stores whether setGlobalOrientation reported success.
                prefs.setGlobalRotate(setGlobalOrientation(ori))
            }
        } catch (_: Throwable) {}
        try { requestedOrientation = ori } catch (_: Throwable) {}
        try { if (usbActive) usbPlayer?.let { applyViewRotation(it, 0) } } catch (_: Throwable) {}
        placeCorners()
    }

    /**
     * Undoes applySysMount: clears global and system rotation, releases the requested orientation
     * and re-places the corners.
     */
    private fun releaseSysMount() {
        try { clearGlobalOrientation(); prefs.setGlobalRotate(false) } catch (_: Throwable) {}
        try { setSysRotation(0) } catch (_: Throwable) {}
        try { requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED } catch (_: Throwable) {}
        nativeOriented = false
        prefs.setNativeRotation(0)
        placeCorners()
    }

    /**
     * Keeps the two tap targets in opposite corners that turn with the content: at 0° L is
     * bottom-start and R is top-end, at 90° top-start and bottom-end. layoutParams are reassigned
     * only when gravity actually changes.
     */
    private fun placeCorners() {
        try {
            val deg = if (nativeOriented) 0
                      else ((prefs.getScreenRotation() % 360) + 360) % 360
            val gL: Int; val gR: Int
            when (deg) {
                90 -> { gL = Gravity.TOP or Gravity.START; gR = Gravity.BOTTOM or Gravity.END }
                180 -> { gL = Gravity.TOP or Gravity.END; gR = Gravity.BOTTOM or Gravity.START }
                270 -> { gL = Gravity.BOTTOM or Gravity.END; gR = Gravity.TOP or Gravity.START }
                else -> { gL = Gravity.BOTTOM or Gravity.START; gR = Gravity.TOP or Gravity.END }
            }
            cornerL?.let { v ->
                (v.layoutParams as? FrameLayout.LayoutParams)?.let { lp ->
                    if (lp.gravity != gL) { lp.gravity = gL; v.layoutParams = lp }
                }
            }
            cornerR?.let { v ->
                (v.layoutParams as? FrameLayout.LayoutParams)?.let { lp ->
                    if (lp.gravity != gR) { lp.gravity = gR; v.layoutParams = lp }
                }
            }
        } catch (_: Throwable) {}
    }

    /**
     * Five taps, each within 2.5 s of the last, open setup. Taps at 0, 2, 4, 6 and 8 s open it. A
     * 3 s pause resets the count, and that tap counts as 1.
     */
    private fun onCornerTap() {
        val now = System.currentTimeMillis()
        if (now - lastTapAt > 2500) cornerTaps = 0
        lastTapAt = now
        cornerTaps++
        if (cornerTaps >= 5) { cornerTaps = 0; openSetup() }
    }

    /**
     * Hides camera and web overlays first so setup is not covered, then passes a 30-minute hold to
     * Relaunch before starting SetupActivity.
     */
    private fun openSetup() {
        try { cams?.hideAll() } catch (_: Throwable) {}
        try { webs?.hideAll() } catch (_: Throwable) {}
        escapeUntil = android.os.SystemClock.elapsedRealtime() + 60_000
        Relaunch.hold(this, 30 * 60_000L)
        startActivity(Intent(this, SetupActivity::class.java))
    }

    /**
     * Only ACTION_DOWN is counted, so a press and its release do not register twice. BACK is
     * always consumed, so default back handling never runs and the activity is not finished by it.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (TouchMap.handleKey(this, event)) return true
        if (ZsKeyboard.handleKey(this, event)) return true
        if (event.action == KeyEvent.ACTION_DOWN) {
            val code = event.keyCode
            when {
                // Three BACK presses within 2 s open setup
                code == KeyEvent.KEYCODE_BACK -> {
                    val now = System.currentTimeMillis()
                    if (now - lastBackAt > 2000) backTaps = 0
                    lastBackAt = now
                    backTaps++
                    if (backTaps >= 3) { backTaps = 0; openSetup() }
                    return true
                }

                code == KeyEvent.KEYCODE_MENU -> { openSetup(); return true }

                code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ||
                    code == 0xA5 ||
                    code == 0xAC -> { openSourceMenu(); return true }
            }
        }
        // Keys not handled above keep their normal dispatch.
        return super.dispatchKeyEvent(event)
    }

    // Collects the page's script/stylesheet/preload URLs on our server and stores them as the offline shell
    private fun cacheShellFrom(view: WebView?) {
        if (view == null) return
        try {
            // The script returns URLs joined by newlines. The callback receives that as a JSON
            // string literal, which JSONTokener decodes. A non-string result leaves text empty.
            view.evaluateJavascript("(function(){try{var a=[];var s=document.querySelectorAll('script[src],link[rel=stylesheet],link[rel=preload]');for(var i=0;i<s.length;i++){var u=s[i].src||s[i].href;if(u)a.push(u);}return a.join('\\n');}catch(e){return ''}})();") { raw ->
                try {
                    var text = ""
                    try {
                        (JSONTokener(raw).nextValue() as? String)?.let { text = it }
                    } catch (_: Exception) {}
                    // Keeps only URLs on the configured server and drops media, API, SSE and p2p
                    // paths, so just static page assets are stored.
                    val base = prefs.baseUrl()
                    val urls = text.split("\n")
                        .map { it.trim() }
                        .filter {
                            it.isNotEmpty() && it.startsWith(base) &&
                                !it.contains("/media/") && !it.contains("/api/") &&
                                !it.contains("/sse") && !it.contains("/p2p")
                        }
                    // Keyed by the page URL from prefs.buildUrl().
                    shellCache.refresh(prefs.buildUrl(), urls)
                } catch (_: Throwable) {}
            }
        } catch (_: Throwable) {}
    }
}
