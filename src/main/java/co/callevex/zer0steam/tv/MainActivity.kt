/*
 * Builds a kiosk screen around a WebView, or hands off instead: onCreate may start
 * UsbStockActivity or DiscoverActivity and finish before any UI exists. On the normal path it
 * restores the sleep controller, keeps the device awake, starts a local media server with a 5 s
 * watchdog, and stacks full-screen layers in z-order: web, camera layer, web layer, USB player,
 * status overlay, dim veil, and two corner hotspots. It then loads the URL built from prefs. The
 * lazy caches all read prefs, so prefs must be assigned before any of them is first touched. If
 * anything fails during setup, the whole screen is replaced by a readable stack trace.
 */
package co.callevex.zer0steam.tv

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.Dialog
import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.net.http.SslError
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Debug
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.ViewTreeObserver
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.URL
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import kotlin.ranges.coerceAtLeast
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Fullscreen WebView shell for the zer0-steam TV HUD.
 * หน้าฉายหลัก: เล่นกล้อง/เว็บ ควบคุมผ่าน JS-Bridge
 */
class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * This is a one-shot delay, not a repeating timer: another retry comes only when a later
         * error calls scheduleReload again.
         */
        private const val RETRY_MS   = 5000L     // retry every 5s when unreachable
    }

    /**
     * This is lazy and reads the lateinit prefs, so touching it before onCreate assigns prefs
     * throws UninitializedPropertyAccessException.
     */
    private val mediaCache: MediaCache by lazy { MediaCache(applicationContext, prefs) }
    /**
     * The server wraps the same mediaCache instance, so the first access to mediaServer also
     * creates the cache.
     */
    private val mediaServer: LocalMediaServer by lazy { LocalMediaServer(mediaCache) }
    private val shellCache: ShellCache by lazy { ShellCache(applicationContext, prefs) }
    private val pkgCache: PkgCache by lazy { PkgCache(applicationContext, prefs) }
    /**
     * This is first created when onCreate sets the media server's edgeDir, before its start().
     */
    private val edgeCam: EdgeCamera by lazy { EdgeCamera(applicationContext) }

    // requested brightness in percent
    @Volatile private var _brPct = 100

    /**
     * The three callbacks route sleep actions back into this activity: dim shows or removes the
     * black blank view, keep-awake reapplies the screen flag, and wake runs wakeRecover.
     */
    private val sleeper: SleepController by lazy {
        SleepController(this,
            { on -> setBlank(on) },
            { applyKeepAwake() },
            { wakeRecover() })
    }

    /**
     * This stays unset if setup throws before it is assigned, which is why _asRunnable checks
     * isInitialized before using it.
     *
     * lateinit, so onDestroy checks isInitialized before removing and destroying it; this avoids a
     * throw if the activity is destroyed before setup.
     */
    internal lateinit var web: WebView
    private lateinit var overlay: TextView
    private lateinit var root: FrameLayout
    /**
     * This is assigned first thing in onCreate, before any lazy cache that reads it.
     */
    private lateinit var prefs: Prefs

    /**
     * The views below are nullable because they are only created inside onCreate's try block.
     */
    private var camLayer: FrameLayout? = null
    internal var cams: CamManager? = null
    private var webLayer: FrameLayout? = null
    internal var webs: WebViewManager? = null
    /** USB */
    private var usbPlayer: UsbPlayerView? = null
    private var usbBadge: TextView? = null   // แบดจ์แจ้ง USB ที่แสดงอยู่ (ถ้ามี)
    private var usbReceiver: BroadcastReceiver? = null
    /**
     * True while USB playback is shown; onResume and the USB receiver compare it with sourceMode
     * to decide whether to apply or hide.
     *
     * Written inside runOnUiThread blocks; volatile makes the latest value visible to reads from
     * any thread.
     */
    @Volatile private var usbActive = false
    // translucent overlay that darkens the screen below the requested brightness
    internal var dimOverlay: View? = null
    private var blankView: View? = null                       // full-screen black view shown by setBlank(true)
    /**
     * URL last passed to loadUrl from onResume; comparing against it keeps a resume with an
     * unchanged URL from reloading the page.
     */
    private var loadedUrl: String? = null
    // กันคีย์บอร์ดบังช่องพิมพ์: แปะ padding-bottom ของ WebView = ความสูงคีย์บอร์ด
    // วัดเทียบกับ rootView ทั้งจอ (ไม่ใช่ root) เพื่อให้ค่า padding นิ่ง
    private var kbLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    /**
     * This main-looper handler runs the media-server watchdog.
     *
     * Bound to the main looper, so every delayed recovery step runs on the UI thread and may touch
     * web and overlay directly.
     *
     * Bound to the main looper; onDestroy removes every callback and message with a null token, so
     * nothing posted here runs after the activity ends.
     */
    private val handler = Handler(Looper.getMainLooper())

    // a delayed reload is already pending
    private var retryScheduled = false
    // renderer-crash recovery counter
    /**
     * Counts WebView replacements for the whole activity and is never reset here, so the sixth
     * loss shows the permanent error text instead of reloading.
     */
    private var rendererRestarts = 0
    private var lastStatus: String = "connecting…"
    private var cpuLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null
    // connectivity callback
    private var netCb: ConnectivityManager.NetworkCallback? = null
    @Volatile private var _netUp = false
    @Volatile private var _lastNetReloadMs = 0L

    // ---- Kiosk hardening ----
    /**
     * Deadline on the elapsedRealtime clock, set 60 s ahead whenever setup is opened.
     *
     * Deadline in SystemClock.elapsedRealtime milliseconds; while the clock is below it,
     * onUserLeaveHint lets the user leave without being pulled back.
     */
    private var escapeUntil = 0L
    private var cornerL: View? = null
    private var cornerR: View? = null
    private var infoView: TextView? = null
    private var cornerTaps = 0      // multi-tap counter for the corner hotspot
    /**
     * Wall-clock time of the previous corner tap, used to reset the five-tap count after a 2.5 s
     * gap.
     */
    private var lastTapAt = 0L
    private var backTaps = 0        // multi-tap Back counter
    private var lastBackAt = 0L

    private var lastHwid: String = ""

    // สถานะการหมุนแบบ hw จาก probe
    @Volatile private var hwRoot = -1         // มีสิทธิ์ root ไหม (probe ครั้งเดียว) -1=ยังไม่รู้
    // ── hardware rotation ─────────────
    /**
     * Starts at -1; the pending check in hwRotationInfoJson needs cur >= 0, so a negative value
     * never counts as a match.
     */
    @Volatile private var hwCur = -1          // ค่า persist.sys.hwrotation จริงล่าสุด (cache)
    /**
     * Time in ms when hwCur was last read; hwProbeAsync uses it to skip re-reading within 20 s.
     */
    @Volatile private var hwCurAt = 0L
    @Volatile private var hwBusy = false      // กำลังสั่ง/รอ reboot อยู่ กันสั่งซ้ำ
    /**
     * True while a probe thread runs, so at most one probe thread is started at a time.
     */
    @Volatile private var hwProbing = false
    /**
     * หมุนด้วย orientation ของ Activity แล้ว (90/270)
     *
     * When true, the rotation supplier given to TouchMap and ZsKeyboard returns 0 instead of
     * prefs.screenRotation.
     *
     * When true, setScreenRotation turns the USB player to 0 degrees instead of the stored
     * rotation.
     */
    @Volatile private var nativeOriented = false
    // sec เงียบฝั่ง web (server report), -1 = ไม่มีค่า
    @Volatile private var _webAgoSec = -1
    /**
     * Volatile because it is written from page callbacks and read from other threads; it only
     * takes non-blank URLs.
     */
    @Volatile private var currentPageUrl: String? = null   // URL หน้าเว็บปัจจุบัน

    // ---- Auto-scroll ----
    // Driven by a Handler.postDelayed chain that re-arms itself each tick; it only
    // drags once the user has been idle for _asIdleMs.
    private var _asEnabled = false
    private var _asOneWay = false
    private var _asStep = 0
    private var _asRot = 0           // มุมแกนลาก (0/90/180/270)
    private var _asLeft = 0f
    private var _asTop = 0f
    private var _lastUserTouchMs = 0L
    // ── Anti-Sleep scripted-drag ──
    // rect (_asLeft/_asTop/_asW/_asH) เป็นสัดส่วน 0..1 ของขนาด WebView
    /**
     * Auto-scroll has its own Handler, so its posts can be cleared without touching the watchdog's
     * queue on handler.
     */
    private val _asHandler = Handler(Looper.getMainLooper())
    private var _asIntervalMs = 5_000L
    private var _asDir = 1           // ทิศการลาก (รีเซ็ตเป็น 1 ใน _asSet)
    private var _asIdleMs = 15_000L
    private var _asW = 1f; private var _asH = 1f
    /**
     * In one-way mode this means 12 forward drags then one jump back, 13 ticks per cycle. In
     * back-and-forth mode it means 12 drags before the direction flips.
     */
    private val _asStepsPerCycle = 12
    private val _asRunnable = object : Runnable {
        override fun run() {
            try {
                // A drag only happens when enabled, when the WebView exists and has a size, and
                // when at least _asIdleMs has passed since _lastUserTouchMs. Otherwise the tick
                // does nothing but re-arm.
                if (_asEnabled && ::web.isInitialized && web.width > 0 && web.height > 0 &&
                    SystemClock.elapsedRealtime() - _lastUserTouchMs >= _asIdleMs) {
                    // Example with the defaults: 12 forward drags at 5 s each take 60 s, and the
                    // 13th tick jumps back.
                    if (_asOneWay) {
                        // scroll forward for a cycle, then jump back
                        if (_asStep < _asStepsPerCycle) {
                            // This uses the same pair as the forward direction of back-and-forth
                            // mode, so both modes move content the same way.
                            _asDrag(0.72f, 0.32f, 260L)
                            _asStep++
                        } else {
                            // The return drag swaps the pair the other way (0.12 to 0.88) and is
                            // far shorter, 70 ms against 260 ms.
                            _asDrag(0.12f, 0.88f, 70L)
                            _asStep = 0
                        }
                    } else {
                        // scroll back and forth, flipping direction every cycle
                        if (_asDir > 0) _asDrag(0.72f, 0.32f, 260L) else _asDrag(0.32f, 0.72f, 260L)
                        // _asDir starts at 1, so the first 12 ticks drag 0.72 to 0.32. Then
                        // _asStep resets and _asDir becomes -1, and the next 12 ticks drag 0.32 to
                        // 0.72.
                        _asStep++
                        if (_asStep >= _asStepsPerCycle) {
                            _asStep = 0
                            _asDir = -_asDir
                        }
                    }
                }
            } catch (_: Throwable) {}
            // This runs after the catch, so a throwing drag never breaks the chain. Clearing
            // _asEnabled ends the chain at the next tick.
            if (_asEnabled) _asHandler.postDelayed(this, _asIntervalMs)
        }
    }

    /**
     * Cleared on every safeReloadWeb, so the reloaded page starts with it unset.
     */
    @Volatile private var _sseSeen = false          // server เพิ่งเห็น SSE push alive (= stream ยังต่อ)
    @Volatile private var _lastSseNudgeMs = 0L      // rate-limit nudge (`__zsNetBack`) รอบละ 1
    @Volatile private var _lastSseReloadMs = 0L      // cooldown ของ sse-missing reload
    @Volatile private var _sseMissRounds = 0         // sse-missing consecutive rounds
    @Volatile private var _lastMemReloadMs = 0L
    // like _lastAliveMs, but set only by real alive signals (ZSBridge.alive(), a live SSE in the
    // heartbeat) and reset by autoRebootCheck
    @Volatile private var _realAliveMs = 0L   // elapsedRealtime ที่เห็น signal alive จริงล่าสุด
    /**
     * Set to true by ZSBridge.alive().
     */
    @Volatile private var _aliveSinceLoad = false  // เคยเห็น alive หลัง load แล้ว
    // elapsedRealtime of the last liveness beacon from the page
    /**
     * Volatile because the network callback writes some of these flags while posted main-thread
     * tasks read them.
     *
     * Uses the SystemClock.elapsedRealtime clock, and hideUsb resets it after switching back to
     * the WebView.
     */
    @Volatile private var _lastAliveMs = 0L
    // per-page-load state, reset in onPageStarted
    @Volatile private var _pageLoadAtMs = 0L   // elapsedRealtime ตอน page ถูก load
    /**
     * Cleared by ZSBridge.alive().
     */
    @Volatile private var _staleNudged = false
    @Volatile private var _arbBlockLogMs = 0L // rate-limit log "auto-reboot skipped"
    /**
     * Set by both offline paths, applyCacheMode when the probe reports no network and the retry in
     * scheduleReload.
     */
    @Volatile private var _wasOffline = false
    @Volatile private var _onlineSinceMs = 0L
    // minimum gap between 401-triggered reloads
    private val T401_RELOAD_GAP_MS = 60_000L
    // main-frame 401 tracking: first seen / last reload
    /**
     * Reset to zero by ZSBridge.alive().
     */
    @Volatile private var _t401SinceMs = 0L    // ส่งใน ping เป็น `t401` (วินาที) เมื่อ > 0
    /**
     * Starts at 0, so on a device up longer than T401_RELOAD_GAP_MS the first main-frame 401
     * always triggers a reload.
     */
    @Volatile private var _t401ReloadAtMs = 0L
    // while set, cached shell assets are served before the network is tried
    @Volatile private var shellFirst = false
    // reboot health
    @Volatile private var _srvOkMs = 0L       // elapsedRealtime ที่ heartbeat reach server OK ล่าสุด
    @Volatile private var _hbThread: Thread? = null
    /**
     * A non-null value means a custom view is on screen, and onShowCustomView then refuses a
     * second one.
     */
    private var fullscreenView: View? = null
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must run before anything that touches mediaCache, shellCache, pkgCache or sleeper.
        prefs = Prefs(this)
        TouchMap.load(this)
        // log the device id: the stored one, else the hardware-derived one
        try { Log.i("ZSHWID", prefs.hwid.ifEmpty { prefs.hardwareHwid() }) } catch (_: Throwable) {}

        // USB boot takeover: when UsbStockActivity should run, it gets the screen
        if (UsbStockActivity.shouldRun(this)) {
            // The hold lasts 600_000 ms, which is ten minutes.
            Relaunch.hold(this, 600_000L)
            startActivity(Intent(this, UsbStockActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            // Returning stops the rest of onCreate from running on an activity that is already
            // finishing.
            finish(); return
        }

        // The embedded config is tried only when prefs are unconfigured. Discovery opens only if
        // prefs are still unconfigured afterwards.
        if (!prefs.isConfigured()) ApkConfig.applyEmbeddedConfig(this, prefs)
        if (!prefs.isConfigured()) {
            startActivity(Intent(this, DiscoverActivity::class.java)); finish(); return
        }
        Relaunch.setActivityUp(true)

        // restore the sleep controller's saved state and make it the active one
        runCatching { sleeper.bootRestore() }
        runCatching { SleepController.active = sleeper }

        // Any throwable up to loadUrl ends in showFatal and return. That also skips the
        // network-reload and keyboard setup below.
        try {
            // keep the screen awake and enter kiosk mode when device owner
            applyKeepAwake()
            enterKioskIfOwner()

            // point the local media server at the edge-camera directory and start it
            try {
                // Start failures are swallowed here; the watchdog below retries every 5 s.
                mediaServer.edgeDir = edgeCam.baseDir
                mediaServer.start()
            } catch (_: Exception) {}
            // media server watchdog: restart it every 5 s if it is down
            try {
                // The watchdog re-posts itself on every run, so the up-check repeats every 5 s,
                // first firing 5 s after onCreate.
                val mediaWatch = object : Runnable {
                    override fun run() {
                        runCatching { if (!mediaServer.isUp()) mediaServer.start() }
                        handler.postDelayed(this, 5_000)
                    }
                }
                handler.postDelayed(mediaWatch, 5_000)
            } catch (_: Throwable) {}

            runCatching { acquireNetLocks() }
            runCatching { WifiKeep.attach(this) }

            startHeartbeat()
            // resolve the hardware id off the main thread
            try {
                // The result is discarded. The call just runs early on a background thread instead
                // of the main thread.
                Thread {
                    try { prefs.hardwareHwid() } catch (_: Exception) {}
                }.start()
            } catch (_: Exception) {}

            // The black background shows wherever no child draws.
            root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
            setContentView(root)

            web = WebView(this)
            configureWebView(web)
            root.addView(web, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

            // camera layer above the web view
            camLayer = FrameLayout(this).apply { isClickable = false; isFocusable = false }
            // Children added later draw on top, so this add order sets the layer stacking.
            root.addView(camLayer, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            // camLayer is non-null here because it was assigned two lines above.
            cams = CamManager(this, camLayer!!)

            webLayer = FrameLayout(this).apply { isClickable = false; isFocusable = false }
            root.addView(webLayer, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            webs = WebViewManager(this, webLayer!!)

            // USB player, hidden until used
            usbPlayer = UsbPlayerView(this).apply { visibility = View.GONE }
            root.addView(usbPlayer, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

            // status overlay above the web view
            overlay = TextView(this).apply {
                setTextColor(Color.WHITE); textSize = 18f; gravity = Gravity.CENTER
                setPadding(48, 48, 48, 48)
                text = getString(R.string.connecting)
            }
            root.addView(overlay, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

            // dim veil: full-screen black below the corner hotspots, hidden and
            // transparent at start
            dimOverlay = View(this).apply {
                setBackgroundColor(Color.BLACK)
                alpha = 0f
                visibility = View.GONE
                isClickable = false
                isFocusable = false
            }
            root.addView(dimOverlay, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

            // kiosk escape hotspots: long-press left = setup, tap left = corner taps;
            // tap right = info, long-press right = source menu
            cornerL = View(this).apply {
                setOnLongClickListener { openSetup(); true }
                setOnClickListener { onCornerTap() }
            }
            // The hotspot is a 72 dp square in the bottom-start corner; the right one sits
            // top-end.
            root.addView(cornerL, FrameLayout.LayoutParams(dp(72), dp(72),
                Gravity.BOTTOM or Gravity.START))
            cornerR = View(this).apply {
                setOnClickListener { toggleInfo() }
                setOnLongClickListener { openSourceMenu(); true }
            }
            root.addView(cornerR, FrameLayout.LayoutParams(dp(72), dp(72),
                Gravity.TOP or Gravity.END))
            placeCorners()

            // hook up the USB source; needs root
            runCatching { setupUsbSource() }

            // correct the system time if needed
            runCatching { ensureCorrectTime() }

            applyCacheMode()
            // install the token cookie so the WebView sends auth with its requests
            armTokenCookie()

            // load the configured URL
            loadedUrl = prefs.buildUrl()
            // The !! cannot fail because the field was set on the line above.
            web.loadUrl(loadedUrl!!)
        } catch (t: Throwable) {
            showFatal(t)
            return
        }

        // reload on network recovery
        runCatching { registerNetworkReload() }

        // resize the web view while the on-screen keyboard is open
        runCatching { setupKeyboardResize() }
    }

    /** render a full-screen error that can be read instead of a crash. */
    private fun showFatal(t: Throwable) {
        // The stack trace is captured as text so it can be shown on screen.
        val sw = java.io.StringWriter()
        t.printStackTrace(java.io.PrintWriter(sw))
        // The message is a heading, then the manufacturer, model, Android release and SDK level,
        // then the full trace.
        val msg = "zer0-steam TV เปิดไม่ได้\n\n${Build.MANUFACTURER} ${Build.MODEL} · " +
                "Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})\n\n$sw"
        val tv = TextView(this).apply {
            text = msg; setTextColor(Color.WHITE); setBackgroundColor(Color.parseColor("#101314"))
            // Selectable text lets the trace be copied.
            textSize = 12f; setPadding(32, 32, 32, 32); setTextIsSelectable(true)
        }
        // The ScrollView takes focus so remote or keyboard keys reach it and can scroll a long
        // trace.
        val sv = android.widget.ScrollView(this).apply {
            isFocusable = true
            isFocusableInTouchMode = true
        }.also { it.addView(tv) }
        // This replaces root entirely, including the WebView if it was already added.
        setContentView(sv)
        sv.requestFocus()
    }

    private fun setupKeyboardResize() {
        // Repeated calls must not stack listeners, so only the first call registers one.
        if (kbLayoutListener != null) return
        val rect = android.graphics.Rect()
        val listener = android.view.ViewTreeObserver.OnGlobalLayoutListener {
            runCatching {
                if (!::web.isInitialized) return@runCatching
                root.getWindowVisibleDisplayFrame(rect)
                val visibleBottom = rect.bottom
                // Example: the screen is 2000 px and the visible frame ends at 1200, so kb = 800,
                // which is above 300 (15%) and gives 800 px of padding. A 100 px gap from a
                // navigation bar stays under the threshold and gives 0.
                val fullHeight = root.rootView.height   // ความสูงจอทั้งจอ
                // คีย์บอร์ด = ส่วนล่างของจอนอกพื้นที่ที่มองเห็น (นับเมื่อเกิน 15% ของจอ)
                val kb = fullHeight - visibleBottom
                val p = if (kb > fullHeight * 0.15) kb else 0
                // Padding is set only when it changes, because setPadding requests a layout, which
                // would fire this listener again.
                if (web.paddingBottom != p)
                    web.setPadding(web.paddingLeft, web.paddingTop, web.paddingRight, p)
            }
        }
        root.viewTreeObserver.addOnGlobalLayoutListener(listener)
        kbLayoutListener = listener
    }

    /** ลากนิ้วเสมือนบน web ตามแกนของ rect (หมุนตาม _asRot) จาก fromFrac ไป toFrac ภายใน durMs แบ่ง 12 สเต็ป */
    private fun _asDrag(fromFrac: Float, toFrac: Float, durMs: Long) {
        if (!::web.isInitialized) return
        val w = web.width; val h = web.height
        if (w <= 0 || h <= 0) return
        val fw = w.toFloat(); val fh = h.toFloat()
        val ax = _asLeft * fw; val ay = _asTop * fh
        val aw = _asW * fw; val ah = _asH * fh
        val cx = ax + aw / 2f; val cy = ay + ah / 2f
        val rImg = Math.toRadians(_asRot.toDouble())
        // The sine is negated. At rot 0, sinA = 0 and cosA = 1, so the drag runs vertically from
        // cy − ah/2 (fromFrac 0) to cy + ah/2 (fromFrac 1). At rot 90, sinA = −1, so the drag runs
        // along x with radius aw.
        val cosA = Math.cos(rImg).toFloat(); val sinA = (-Math.sin(rImg)).toFloat()
        // ความยาวแกนลากตาม rect ที่หมุน
        val radius = Math.abs(sinA) * aw + Math.abs(cosA) * ah
        val tipX = cx + (fromFrac - 0.5f) * radius * sinA
        val tipY = cy + (fromFrac - 0.5f) * radius * cosA
        val endX = cx + (toFrac - 0.5f) * radius * sinA
        val endY = cy + (toFrac - 0.5f) * radius * cosA
        val downT = android.os.SystemClock.uptimeMillis()
        _asDispatch(MotionEvent.ACTION_DOWN, tipX, tipY, downT, downT)
        val steps = 12L
        // For durMs 600, stepDelay is 50: the moves post at 50…600 ms and UP at 650. maxOf keeps
        // the delay at least 1 ms when durMs is below 12.
        val stepDelay = maxOf(1L, durMs / steps)
        for (i in 1..steps) {
            val f = i.toFloat() / steps.toFloat()
            val mx = tipX + (endX - tipX) * f
            val my = tipY + (endY - tipY) * f
            _asHandler.postDelayed({ _asDispatch(MotionEvent.ACTION_MOVE, mx, my, downT, android.os.SystemClock.uptimeMillis()) }, i * stepDelay)
        }
        _asHandler.postDelayed({ _asDispatch(MotionEvent.ACTION_UP, endX, endY, downT, android.os.SystemClock.uptimeMillis()) }, steps * stepDelay + stepDelay)
    }

    private fun _asDispatch(action: Int, x: Float, y: Float, downT: Long, evT: Long) {
        if (!::web.isInitialized) return
        // The event has metaState 0. runCatching lets recycle run even if dispatch throws, which
        // returns the event to the pool.
        val ev = MotionEvent.obtain(downT, evT, action, x, y, 0)
        runCatching { web.dispatchTouchEvent(ev) }
        ev.recycle()
    }

    private fun _asSet(enabled: Boolean, sec: Int, idle: Int, oneWay: Boolean, left: Float, top: Float, w: Float, h: Float, rot: Int) {
        // Out-of-range values fall back to defaults: sec 1 becomes 5000 ms, and idle 4000 becomes
        // 15000 ms.
        val interval = (if (sec in 2..600) sec else 5) * 1000L
        val idleMs = (if (idle in 2..3600) idle else 15) * 1000L
        val nl = left.coerceIn(0f, 1f); val nt = top.coerceIn(0f, 1f)
        val nw = w.coerceIn(0.02f, 1f); val nh = h.coerceIn(0.02f, 1f)
        // Rounds to the nearest quarter turn and wraps negatives. For example, −80 → round(−0.89)
        // = −1 → −90 → 270; 450 → 450 % 360 = 90.
        val nr = ((Math.round(rot / 90.0).toInt() * 90) % 360 + 360) % 360
        // Identical settings return early, so repeated calls leave the running schedule and step
        // count untouched.
        if (enabled == _asEnabled && interval == _asIntervalMs &&
            idleMs == _asIdleMs && oneWay == _asOneWay &&
            nl == _asLeft && nt == _asTop && nw == _asW && nh == _asH &&
            nr == _asRot) return
        _asEnabled = enabled; _asIntervalMs = interval; _asIdleMs = idleMs; _asOneWay = oneWay
        _asLeft = nl; _asTop = nt; _asW = nw; _asH = nh; _asRot = nr
        _asStep = 0; _asDir = 1
        // Pending runs are removed before reposting, so two drag loops never run at once.
        _asHandler.removeCallbacks(_asRunnable)
        if (_asEnabled) _asHandler.postDelayed(_asRunnable, _asIntervalMs)
    }

    // TouchMap ได้ touch ก่อน; ที่เหลือแปลงพิกัดตามขนาด decorView แล้วส่งต่อ
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Touches consumed by TouchMap return true without updating _lastUserTouchMs.
        if (TouchMap.handleTouch(this, ev)) return true
        // ทุก touch ของผู้ใช้ = รีเซ็ต idle counter ของ Anti-Sleep
        _lastUserTouchMs = android.os.SystemClock.elapsedRealtime()
        // แปลงไม่ได้ (null/throw) → dispatch ต้นฉบับ
        val scaled =
            try {
                TouchMap.transformed(ev, window.decorView.width, window.decorView.height)
            } catch (_: Throwable) {
                null
            }
        // The transformed copy is owned here and is recycled in finally even if dispatch throws;
        // the original ev is left alone.
        if (scaled != null) return try {
            super.dispatchTouchEvent(scaled)
        } finally {
            scaled.recycle()
        }
        return super.dispatchTouchEvent(ev)
    }

    private fun recoverFromRendererGone() {
        // Each cleanup step is in its own runCatching, so a failure in one does not skip removing
        // and destroying the old WebView.
        runCatching { edgeCam.stop() }
        runCatching {
            root.removeView(web)
            web.destroy()
        }
        if (++rendererRestarts > 5) {
            overlay.text = "การแสดงผลขัดข้องซ้ำหลายครั้ง (WebView renderer)\nอุปกรณ์อาจมีหน่วยความจำไม่พอกับหน้านี้\nลองลดจำนวนกล้อง/ปิดวิดเจ็ตหนัก ๆ"
            overlay.visibility = View.VISIBLE
            return
        }
        // Adding at index 0 places the new WebView first among the FrameLayout children, so it
        // draws beneath the overlay.
        web = WebView(this).also { configureWebView(it) }
        root.addView(web, 0, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        overlay.visibility = View.VISIBLE
        overlay.text = "การแสดงผลขัดข้อง กำลังโหลดใหม่… ($rendererRestarts)"
        // Clearing the flag means the reloaded page does not count as SSE-alive until it says so.
        _sseSeen = false
        armTokenCookie()
        web.loadUrl(prefs.buildUrl())
    }

    // online → default HTTP caching; offline → prefer the cache, serve the shell first and
    // remember that we were offline.
    private fun applyCacheMode() {
        try {
            // The guard lets this run before configureWebView has created the view; it then does
            // nothing.
            if (::web.isInitialized) {
                val online = isOnline()
                web.settings.cacheMode = if (online) WebSettings.LOAD_DEFAULT else WebSettings.LOAD_CACHE_ELSE_NETWORK
                // Follows connectivity both ways, so going back online also stops
                // shouldInterceptRequest from preferring the shell.
                shellFirst = !online
                if (!online) _wasOffline = true
            }
        } catch (_: Exception) {}
    }

    /**
     * Installs the JavaScript bridge and both clients, so it must run before the first load for
     * interception and error handling to apply.
     */
    private fun configureWebView(w: WebView) {
        w.setBackgroundColor(Color.BLACK)
        w.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            mediaPlaybackRequiresUserGesture = false   // let <audio>/<video> autoplay
            useWideViewPort = true
            loadWithOverviewMode = true
            // standard WebView HTTP caching for js/css/assets
            cacheMode = WebSettings.LOAD_DEFAULT
            javaScriptCanOpenWindowsAutomatically = false
            allowFileAccess = false
            allowContentAccess = false
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            // append a client marker to the WebView UA so zer0steam-tv traffic can be told apart
            userAgentString = (userAgentString ?: "") + " zer0steam-tv/" + buildVersionName()
        }

        // Exposes ZSBridge to page scripts as the global ZSApp; WebView injects such interfaces on
        // the next page load.
        w.addJavascriptInterface(ZSBridge(), "ZSApp")
        w.webViewClient = object : WebViewClient() {
            // set by a main-frame error, so onPageFinished keeps the error overlay
            private var mainFrameFailed = false
            // Returning false keeps every navigation inside this WebView rather than passing it to
            // another app.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean = false

            // Serves packages and the cached shell locally where possible; media is only prefetched.
            override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
                // A missing request or URL returns null, which lets WebView fetch it normally.
                val req = request ?: return null
                val u = req.url?.toString() ?: return null
                // only GETs are intercepted
                if (req.method != "GET") return null
                // /media/: if not cached yet, prefetch it in the background with the page's cookies;
                // this request itself always goes to the network.
                if (u.contains("/media/")) {
                    // Already cached media is skipped so it is not fetched twice; the cookie
                    // lookup is wrapped so its failure just sends a null cookie, and any exception
                    // is swallowed so the request still goes live.
                    try { if (mediaCache.has(u)) return null; mediaCache.prefetch(u, runCatching { CookieManager.getInstance().getCookie(u) }.getOrNull()) } catch (_: Exception) {}
                    return null
                }
                // owned /html/ packages: served from the grabbed copy when held, otherwise this
                // request goes live while the package is prefetched.
                if (u.contains("/html/") && pkgCache.owns(u, prefs.baseUrl())) {
                    // A null from serve means the package is not held; the prefetch starts only
                    // while online, and this request then goes to the network.
                    return try {
                        pkgCache.serve(u).also { if (it == null && isOnline()) pkgCache.prefetchPackage(prefs.baseUrl(), u) }
                    } catch (_: Exception) { null }
                }
                // API/SSE/P2P are live — never serve from the shell cache
                if (u.contains("/api/") || u.contains("/sse") || u.contains("/p2p")) return null
                // Runs after the live-path check, so API, SSE and P2P never reach it; after a
                // retry shellFirst is true, so a cached script is served even with the network
                // back until applyCacheMode runs while online.
                if ((shellFirst || !isOnline()) && shellCache.has(u)) return shellCache.serve(u)
                return null
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                // A blank URL does not overwrite the last known page.
                if (!url.isNullOrBlank()) currentPageUrl = url
                // a new page started — reset the per-load state
                mainFrameFailed = false
                _pageLoadAtMs = android.os.SystemClock.elapsedRealtime()
                _aliveSinceLoad = false
                _sseMissRounds = 0
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                if (mainFrameFailed) return
                // Hides the overlay that an earlier failed load left visible.
                overlay.visibility = View.GONE
                setStatus("connected ✓")
                readHwid()
                // re-push pending mount/rotation state once the new document has settled
                try {
                    // Posted on the view with a 1500 ms delay rather than run at once, so the new
                    // document has time to set itself up first.
                    view?.postDelayed({
                        pushMountRotIfPending()
                        pushSysMountIfPending()
                    }, 1500)
                } catch (_: Throwable) {}
                // only cache the shell from loads made while online
                try { if (isOnline()) cacheShellFrom(view) } catch (_: Throwable) {}
                // Writes cookies to persistent storage so the token cookie outlives the process.
                runCatching { CookieManager.getInstance().flush() }
            }

            override fun onReceivedError(view: WebView?, req: WebResourceRequest?, err: WebResourceError?) {
                // Subresource failures are ignored; only a failed main document shows the overlay
                // and schedules a retry.
                if (req?.isForMainFrame == true) {
                    mainFrameFailed = true
                    showError()
                    scheduleReload()
                }
            }

            // A main-frame 401 means the token was refused: log it and reload, at most once per
            // T401_RELOAD_GAP_MS.
            override fun onReceivedHttpError(view: WebView?, req: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                try {
                    if (req?.isForMainFrame == true && errorResponse?.statusCode == 401) {
                        val now = android.os.SystemClock.elapsedRealtime()
                        // Example with a 10000 ms gap: 401s at 100 s and 105 s log since=0s and
                        // since=5s, only the first reloads, and one at 111 s reloads again.
                        if (_t401SinceMs == 0L) _t401SinceMs = now
                        val wallS = (now - _t401SinceMs) / 1000
                        android.util.Log.w("ZSAUTH", "main-frame 401 (token wall) since=${wallS}s")
                        if (now - _t401ReloadAtMs >= T401_RELOAD_GAP_MS) {
                            _t401ReloadAtMs = now
                            safeReloadWeb()
                        }
                    }
                } catch (_: Throwable) {}
            }

            // Takes no request, so every error it reports is treated as a main-document failure.
            @Deprecated("Pre-API23 fallback")
            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                mainFrameFailed = true
                showError()
                scheduleReload()
            }

            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                // Self-signed is default-deny: only when the user enabled it does the TOFU decision
                // apply (2 = reject, anything else proceeds).
                if (!prefs.allowSelfSigned) { handler?.cancel(); return }
                // The certificate object is read only from API 29, so older devices pass null to
                // Tofu.webViewDecision.
                val errCert = if (Build.VERSION.SDK_INT >= 29) error?.certificate?.x509Certificate else null
                if (Tofu.webViewDecision(errCert, prefs) == 2) handler?.cancel() else handler?.proceed()
            }

            override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
                // Renderer crashed or was killed: recover instead of leaving a dead view.
                recoverFromRendererGone()
                // Returning true tells WebView the app handled the crash, so the app process is
                // not killed with the renderer.
                return true
            }
        }

        w.webChromeClient = object : WebChromeClient() {
            override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                // Fullscreen `<video>`: show the custom view edge-to-edge over the page, one at a time.
                if (fullscreenView != null) { callback?.onCustomViewHidden(); return }
                fullscreenView = view
                customViewCallback = callback
                // Adding it last to root draws it on top of the WebView.
                if (view != null) root.addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            }
            override fun onHideCustomView() {
                // The view leaves the layout before the callback tells the page that fullscreen
                // ended.
                fullscreenView?.let { root.removeView(it) }
                fullscreenView = null
                customViewCallback?.onCustomViewHidden()
                customViewCallback = null
            }
        }
    }

    /** versionName without pulling a constant — for the WebView UA marker. */
    private fun buildVersionName(): String = runCatching {
        // "1" stands in when versionName is null or the package lookup throws.
        packageManager.getPackageInfo(packageName, 0).versionName ?: "1"
    }.getOrDefault("1")

    /**
     * Builds a response for a local media file with HTTP byte-range support, so `<video>` can
     * seek. CORS `*`. Bounded read (2 MiB/response) so one seek never pins memory.
     */
    private fun buildMediaResponse(f: File, mime: String?, rangeHeader: String?): WebResourceResponse {
        val size = f.length()
        val headers = HashMap<String, String>().also {
            it["Access-Control-Allow-Origin"] = "*"
            it["Cache-Control"] = "max-age=31536000"
            it["Accept-Ranges"] = "bytes"
        }
        // find takes the first match only, so "bytes=0-99,200-299" serves 0-99; "bytes=-" matches
        // with both groups empty and serves the whole file.
        val m = rangeHeader?.takeIf { it.isNotBlank() }
            ?.let { Regex("""bytes=(\d*)-(\d*)""").find(it) }
        var start = 0L; var end = size - 1; var partial = false
        if (m != null) {
            val s = m.groupValues[1]; val e = m.groupValues[2]
            // Suffix form, for a size of 10,000,000 with "bytes=-500": start 9,999,500, end
            // 9,999,999, 206.
            if (s.isEmpty() && e.isNotEmpty()) { start = (size - e.toLong()).coerceAtLeast(0); end = size - 1; partial = true }
            else {
                if (s.isNotEmpty()) { start = s.toLong(); partial = true }
                if (e.isNotEmpty()) { end = e.toLong(); partial = true }
            }
        }
        if (start < 0) start = 0
        // An end past the file is clamped but stays partial: "bytes=0-99999" on 1000 bytes gives
        // 0-999 as 206; an empty file ends at -1, takes the fallback and returns an empty 200.
        if (end >= size) end = size - 1
        // an unsatisfiable range falls back to the whole file
        if (start > end) { partial = false; start = 0; end = size - 1 }
        val cap = 2L * 1024 * 1024                // serve at most 2 MiB per range; WebView re-asks for more
        // Also applies with no Range header: a 10,000,000-byte file gets bytes 0-2,097,151 as 206,
        // and "bytes=100-" gets 100-2,097,251.
        if (end - start + 1 > cap) { end = start + cap - 1; partial = true }
        // The cap keeps the length within 2 MiB, so the Int conversion cannot overflow.
        val len = (end - start + 1).toInt().coerceAtLeast(0)
        val buf = ByteArray(len)
        try { RandomAccessFile(f, "r").use { it.seek(start); it.readFully(buf) } } catch (_: Exception) {}
        headers["Content-Length"] = len.toString()
        return if (partial) {
            // The end is inclusive, as HTTP byte ranges require, so 0-2,097,151 covers exactly
            // Content-Length 2,097,152 bytes.
            headers["Content-Range"] = "bytes $start-$end/$size"
            WebResourceResponse(mime, null, 206, "Partial Content", headers, ByteArrayInputStream(buf))
        } else {
            WebResourceResponse(mime, null, 200, "OK", headers, ByteArrayInputStream(buf))
        }
    }

    private fun showError() {
        // Shows the URL from prefs.buildUrl, the same one the retry will load.
        overlay.text = getString(R.string.cannot_reach, prefs.buildUrl())
        overlay.visibility = View.VISIBLE
        setStatus("cannot reach server")
    }

    /**
     * ConnectivityManager online probe (cheap, no network call). Assumes online if the probe fails.
     */
    private fun isOnline(): Boolean = runCatching {
        val cm = getSystemService(ConnectivityManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Needs an active network declaring the INTERNET capability, which says nothing about
            // whether the server is reachable.
            val caps = cm?.activeNetwork?.let { cm.getNetworkCapabilities(it) }
            caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } else {
            @Suppress("DEPRECATION") cm?.activeNetworkInfo?.isConnected == true
        }
    }.getOrDefault(true)

    private fun scheduleReload() {
        // Several errors within one delay window yield only one pending reload.
        if (retryScheduled) return
        retryScheduled = true
        handler.postDelayed({
            // Cleared first, so errors from the coming load can schedule the next retry.
            retryScheduled = false
            overlay.text = getString(R.string.reconnecting)
            setStatus("reconnecting…")
            // retry from the cache first and serve the shell before the network
            try {
                if (::web.isInitialized) {
                    // The retry forces cache-first mode and shellFirst whatever the current
                    // connectivity.
                    web.settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
                    shellFirst = true
                    _wasOffline = true
                }
            } catch (_: Exception) {}
            // arm the auth cookie before reloading
            armTokenCookie()
            // Loads the configured URL from prefs, not currentPageUrl, so the retry always
            // restarts at the built entry page.
            if (::web.isInitialized) web.loadUrl(prefs.buildUrl())
        }, RETRY_MS)
    }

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
        // Added just below the right corner view, so the next corner tap still reaches toggleInfo.
        root.addView(tv, root.indexOfChild(cornerR), FrameLayout.LayoutParams(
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
                    code == KeyEvent.KEYCODE_INFO ||
                    code == KeyEvent.KEYCODE_GUIDE -> { openSourceMenu(); return true }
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
        try { if (usbPlayer != null) {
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
        // While sleeping, the WebView keeps its timers running so the page stays live for
        // wakeRecover.
        if (sleeper.sleeping) return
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
                val lp = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT).apply {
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
                w.setLayout((minOf(dm.widthPixels, dm.heightPixels) * 0.88f).toInt(), android.view.WindowManager.LayoutParams.WRAP_CONTENT)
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
            else getSystemService(AlarmManager::class.java)?.setTimeZone("Asia/Bangkok")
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
                    if (folders.isEmpty()) { toast("ไม่พบโฟลเดอร์ที่มีสื่อใน USB"); return@runOnUiThread }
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
        try { netCb?.let { getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(it) } } catch (_: Throwable) {}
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

    private fun autoRebootCheck() {
        val now = SystemClock.elapsedRealtime()
        if (_srvOkMs == 0L) _srvOkMs = now
        if (_realAliveMs == 0L) _realAliveMs = now
        val h = prefs.autoRebootH
        if (h > 0 && !usbActive && !sleeper.sleeping && prefs.isConfigured() && now >= escapeUntil) {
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
                                me.sleeper.serverRequest(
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
                        if (!usbActive && !sleeper.sleeping && code in 200..299 && (!_sseSeen || webSilent)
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
                        if (!usbActive && !sleeper.sleeping && code in 200..299 && _lastAliveMs > 0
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
                    if (!usbActive && !sleeper.sleeping) {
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

    // Darkens the overlay by the inverse of _brPct and sets the window brightness (-1 = system default at 100%)
    fun applyDim() { runOnUiThread { try {
        // Example: _brPct 30 gives overlay alpha 0.7 and window brightness 0.3; at 100 the alpha
        // is 0, so the overlay is GONE.
        val dimAlpha = (1f - _brPct / 100f).coerceIn(0f, 1f)
        dimOverlay?.let { ov -> ov.alpha = dimAlpha; ov.visibility = if (dimAlpha <= 0.001f) View.GONE else View.VISIBLE }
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
                val err = adb.connect(approvalTimeoutMs = 20000) { uninstStep("กด \"อนุญาต\" บนจอเพื่อให้ ADB ลบแอป") }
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
    private fun setBlank(on: Boolean) { try { if (on) { if (blankView == null) { val v = View(this).apply { setBackgroundColor(Color.BLACK) }; root.addView(v, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)); blankView = v }; blankView?.visibility = View.VISIBLE; blankView?.bringToFront() } else { blankView?.let { root.removeView(it) }; blankView = null } } catch (_: Exception) {} }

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
     * JavaScript bridge for the web page: sleep, brightness, media cache, edge camera and device stats.
     *
     * Bridge methods run on a WebView background thread, which is why UI changes go through
     * runOnUiThread. Gated methods return an empty string or do nothing for other origins; the
     * ungated ones answer any page.
     */
    inner class ZSBridge {
        private var _lastAggTot = 0L; private var _lastAggIow = 0L
    /**
     * Set once, by the first deviceStats call.
     */
    @Volatile
    private var _statsThread: Thread? = null
    @Volatile
    private var _devStatsJson: String = "{}"
    // Previous sample for the app CPU %
    private var _lastCpuMs = 0L
    private var _lastWallMs = 0L
    // Cached PSS reading, refreshed at most every 5 s
    private var _pssMB = 0L
    private var _pssAtMs = 0L
    // Cached GPU load, refreshed at most every 2 s
    private var _gpuPct = -1
    private var _gpuAtMs = 0L
    // Previous /proc/stat samples for per-core load and I/O wait
    private var _lastCoreTot: LongArray? = null
    private var _lastCoreIdle: LongArray? = null
    /**
     * A value of 0 in _ioTot means no sample has been taken yet.
     */
    private var _ioTot = 0L; private var _ioIow = 0L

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
            val disp = when (windowManager.defaultDisplay.rotation) {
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
            try { pkgCache.prefetchPackage(prefs.baseUrl(), pkgUrl) } catch (_: Throwable) {}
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
            sleeper.request(sleep, 0)
        }

    @JavascriptInterface
    fun screenSleep2(sleep: Boolean, wakeAtMs: String) {
      if (!trustedCaller()) return
      // A wake time that is not a number, such as "" or "abc", becomes 0L instead of throwing back
      // into JavaScript.
      sleeper.request(sleep, try { wakeAtMs.toLong() } catch (_: Throwable) { 0L })
    }

    /** diagnostics */
    @JavascriptInterface
    fun sleepCaps(): String = try { sleeper.capsJson() } catch (_: Throwable) { "{}" }

    @JavascriptInterface
    fun sleepTest(sec: Int) {
      if (!trustedCaller()) return
      // Passes the seconds through unchanged once the caller passes the trust check.
      sleeper.test(sec)
    }

    /** Brightness percent, clamped to 0..100. */
    @JavascriptInterface
    fun setBrightness(pct: Int) {
      if (!trustedCaller()) return
      // For example, 150 is stored as 100 and -5 as 0; applyDim then uses the stored value.
      _brPct = pct.coerceIn(0, 100)
      applyDim()
    }

    /**
     * Warm the media cache. urlsJson is a JSON array of URLs; only those
     * containing "/media/" are prefetched.
     */
    @JavascriptInterface
    fun precache(urlsJson: String) {
      if (!trustedCaller()) return
      try {
        val arr = JSONArray(urlsJson)
        for (i in 0 until arr.length()) {
          // A missing entry becomes "", which has no "/media/" and so is skipped.
          val u = arr.optString(i, "")
          if (u.contains("/media/")) {
            // Pass the WebView's cookie for this URL, if there is one.
            val ck = try { CookieManager.getInstance().getCookie(u) } catch (_: Exception) { null }
            mediaCache.prefetch(u, ck)
          }
        }
      } catch (_: Exception) {}
    }

    /** Set the cache size cap in MB. */
    @JavascriptInterface
    fun setCacheLimit(mb: Int) { if (!trustedCaller()) return; mediaCache.setMaxMB(mb) }

    /** Live cache stats as json. */
    @JavascriptInterface
    fun cacheStats(): String = mediaCache.statsJson()

    /** true if this url is cached locally. */
    @JavascriptInterface
    fun isCached(url: String): Boolean = try { mediaCache.has(url) } catch (_: Exception) { false }

    /** size of the cached copy in bytes ("0" on error). */
    @JavascriptInterface
    fun cachedBytes(url: String): String = (try { mediaCache.bytesOf(url) } catch (_: Exception) { 0L }).toString()

    /** Local stream URL for the player, or "" on error. */
    @JavascriptInterface
    fun localMediaUrl(url: String): String = try { mediaServer.urlFor(url) } catch (_: Exception) { "" }

    /** local server port (for diagnostics) */
    @JavascriptInterface
    fun localServerPort(): Int = try { mediaServer.port } catch (_: Exception) { 0 }

    /** start edge camera; returns the edge stream URL or "ERR:CODE" */
    @JavascriptInterface
    fun edgeStart(cfgJson: String): String {
      if (!trustedCaller()) return "ERR:UNTRUSTED"
      return try {
        val o = JSONObject(cfgJson)
        // With no "id" key the camera is registered as "cam".
        val id = o.optString("id", "cam")
        val rtsp = o.optString("rtsp", "")
        if (rtsp.isBlank()) return "ERR:NO_RTSP"
        val r = edgeCam.start(id, rtsp)
        // Only a result that starts with "/edge/" counts as success, and then the page gets the
        // local server's URL for this id, not the raw result. Any other result r comes back as
        // "ERR:" followed by r.
        if (r.startsWith("/edge/")) mediaServer.edgeUrl(id) else "ERR:$r"
      } catch (_: Exception) { "ERR:BAD_CONFIG" }
    }

    /** stop the edge camera */
    @JavascriptInterface
    fun edgeStop() { if (!trustedCaller()) return; try { edgeCam.stop() } catch (_: Exception) {} }

    /** edge camera status as json */
    @JavascriptInterface
    fun edgeStatus(): String = try { edgeCam.statusJson() } catch (_: Exception) { "{}" }

    // Clears the media, shell and package caches and the WebView's HTTP cache, then reloads
    // the page. Returns {"cleared":<n>} with the count reported by the media cache.
    @JavascriptInterface
    fun clearCache(): String {
      // An untrusted caller gets the same JSON shape as a real clear, with a count of 0.
      if (!trustedCaller()) return "{\"cleared\":0}"
      val freed = mediaCache.clear()
      // Also clear the shell and package caches.
      try { shellCache.clear() } catch (_: Throwable) {}
      try { pkgCache.clear() } catch (_: Throwable) {}
      // The WebView must be touched on the UI thread.
      runOnUiThread { try { if (::web.isInitialized) web.clearCache(true) } catch (_: Throwable) {} }
      // Runs after the caches are cleared so the reloaded page starts with empty caches.
      safeReloadWeb()
      return "{\"cleared\":$freed}"
    }

    /** GPU load in percent, as reported by GpuLoad. */
    private fun gpuLoadPct(): Int = GpuLoad.pct()

    /** CPU time waiting on I/O since the last call, 0..100, or -1 when unknown. */
    private fun ioWaitPct(): Int {
      try {
        // The trailing space matches only the aggregate "cpu " line and not the per-core "cpu0",
        // "cpu1" lines.
        val line = File("/proc/stat").readLines().firstOrNull { it.startsWith("cpu ") } ?: return -1
        val p = line.trim().split(Regex("\\s+"))
        // tot adds every numeric field after the label; p[5] is the fifth counter, iowait.
        val tot = (1 until p.size).sumOf { p[it].toLongOrNull() ?: 0L }
        val iow = p.getOrNull(5)?.toLongOrNull() ?: 0L
        val lastTot = _ioTot
        // The first call has no baseline (_ioTot is 0) and returns -1. Example: if tot grows by
        // 400 ticks and iowait by 20, the result is 5.
        val pct = if (lastTot > 0L && tot > lastTot)
          Math.round((iow - _ioIow).toDouble() / (tot - lastTot) * 100.0).toInt().coerceIn(0, 100)
        else -1
        // Saved even when the result is -1, so the next call has a baseline.
        _ioTot = tot; _ioIow = iow
        return pct
      } catch (_: Exception) {}
      return -1
    }

    /** Per-core load in percent (-1 where unknown), or null when nothing could be read. */
    private fun coreLoads(): IntArray? {
      // Per-core busy % from the change in /proc/stat since the last call.
      try {
        val perCore = java.io.File("/proc/stat").readLines()
          .filter { it.startsWith("cpu") && it.length > 3 && it[3].isDigit() }
        if (perCore.isNotEmpty()) {
          val curTot = LongArray(perCore.size); val curIdl = LongArray(perCore.size)
          val out = IntArray(perCore.size) { -1 }
          for (i in perCore.indices) {
            val p = perCore[i].trim().split(Regex("\\s+"))
            val tot = (1 until p.size).sumOf { p[it].toLongOrNull() ?: 0L }
            // Idle time here is idle plus iowait (fields 4 and 5), so time spent waiting on I/O
            // does not count as busy.
            val idl = (p.getOrNull(4)?.toLongOrNull() ?: 0L) + (p.getOrNull(5)?.toLongOrNull() ?: 0L)
            curTot[i] = tot; curIdl[i] = idl
            val lt = _lastCoreTot; val li = _lastCoreIdle
            // A core gets a value only if a previous sample exists for its index and its counters
            // advanced. Example: a total delta of 1000 with an idle delta of 250 gives 75.
            if (lt != null && li != null && i < lt.size && tot > lt[i]) {
              out[i] = Math.round(((tot - lt[i] - (idl - li[i])).toDouble() / (tot - lt[i]) * 100).coerceIn(0.0, 100.0)).toInt()
            }
          }
          _lastCoreTot = curTot; _lastCoreIdle = curIdl
          return out
        }
      } catch (_: Exception) {}

      // Fallback: current frequency as a percent of the maximum frequency.
      val cores = try { Runtime.getRuntime().availableProcessors() } catch (_: Exception) { return null }
      val out = IntArray(cores) { -1 }
      var any = false
      for (c in 0 until cores) {
        try {
          val cur = java.io.File("/sys/devices/system/cpu/cpu$c/cpufreq/scaling_cur_freq").readText().trim().toLong()
          val max = java.io.File("/sys/devices/system/cpu/cpu$c/cpufreq/cpuinfo_max_freq").readText().trim().toLong()
          // Example: a current frequency of 1200000 against a maximum of 1800000 gives 66, because
          // integer division truncates.
          if (max > 0) { out[c] = ((cur * 100) / max).toInt().coerceIn(0, 100); any = true }
        } catch (_: Exception) {}
      }
      // Null, not an all -1 array, tells buildDeviceStats to leave out "coresPct".
      return if (any) out else null
    }

    /**
     * Device stats as json, refreshed once a second by a background thread:
     *   {cpu, memPct, memUsedMB, memTotalMB, appMB?, cores, coresPct[]?, ioWaitPct, gpuPct, io}
     *   cpu       = this app's CPU %, averaged over all cores
     *   appMB     = this app's PSS, shown separately from the total system memory use
     *   coresPct  = per-core %
     *   ioWaitPct = CPU time stalled on I/O
     */
    @JavascriptInterface
    fun deviceStats(): String {
      // Until the thread's first build finishes, this returns the initial "{}".
      if (_statsThread == null) {
        val t = Thread {
          try {
            while (true) {
              // Catching Throwable inside the loop keeps one failed build from stopping later
              // refreshes; only an interrupt ends the thread.
              try { _devStatsJson = buildDeviceStats() } catch (_: Throwable) {}
              Thread.sleep(1000L)
            }
          } catch (_: InterruptedException) {}
        }
        // As a daemon, the thread does not keep the process alive.
        t.isDaemon = true
        t.name = "zs-stats"
        try { t.priority = Thread.MIN_PRIORITY } catch (_: Throwable) {}
        _statsThread = t
        t.start()
      }
      return _devStatsJson
    }

    private fun buildDeviceStats(): String = try {
      val now = SystemClock.elapsedRealtime()
      val cpuMs = android.os.Process.getElapsedCpuTime()
      val lastWall = _lastWallMs
      // App CPU time over wall time, divided by the core count. Example: 500 ms of CPU in 1000 ms
      // on 4 cores gives 12.5, which rounds to 13. The first sample gives -1.
      val cpu = if (lastWall > 0L && now > lastWall)
        Math.round(((cpuMs - _lastCpuMs).toDouble() / (now - lastWall)
          / Runtime.getRuntime().availableProcessors().coerceAtLeast(1) * 100.0).coerceIn(0.0, 100.0))
      else -1L
      _lastWallMs = now
      _lastCpuMs = cpuMs
      val am: ActivityManager? = getSystemService(ActivityManager::class.java)
      val mi = ActivityManager.MemoryInfo()
      // If the service is null, mi stays zero and the guard below reports memPct as 0.
      am?.getMemoryInfo(mi)
      // 1048576 bytes make one MiB, so a totalMem of 4 GiB shows as 4096.
      val totalMB = mi.totalMem / 1048576L
      val usedMB = (mi.totalMem - mi.availMem) / 1048576L
      val memPct = if (mi.totalMem > 0L) (mi.totalMem - mi.availMem) * 100L / mi.totalMem else 0L
      val o = JSONObject()
      o.put("cpu", cpu)
      o.put("memPct", memPct)
      o.put("memUsedMB", usedMB)
      o.put("memTotalMB", totalMB)
      try {
        val t = SystemClock.elapsedRealtime()
        // Debug.getMemoryInfo is slow, so PSS is read at most every 5 s. _pssAtMs starts at 0, so
        // the first build always reads it. totalPss is in KB, and dividing by 1024 gives MB.
        if (t - _pssAtMs > 5000L) {
          val dm = Debug.MemoryInfo()
          Debug.getMemoryInfo(dm)
          _pssMB = dm.totalPss / 1024L
          _pssAtMs = t
        }
        val pss = _pssMB
        // Left out of the JSON until a positive reading exists.
        if (pss > 0L) o.put("appMB", pss)
      } catch (_: Exception) {}
      o.put("cores", Runtime.getRuntime().availableProcessors())
      try {
        val loads = coreLoads()
        if (loads != null) {
          val arr = JSONArray()
          for (v in loads) arr.put(v)
          o.put("coresPct", arr)
        }
      } catch (_: Exception) {}
      try { o.put("ioWaitPct", ioWaitPct()) } catch (_: Exception) {}
      try {
        val t = SystemClock.elapsedRealtime()
        // Same throttling pattern as PSS, every 2 s; the value stays -1 until the first read.
        if (t - _gpuAtMs > 2000L) {
          _gpuPct = gpuLoadPct()
          _gpuAtMs = t
        }
        o.put("gpuPct", _gpuPct)
      } catch (_: Exception) {}
      // Nested as an object parsed from the server's JSON string; the key is left out if that
      // string does not parse.
      try { o.put("io", JSONObject(mediaServer.ioStatsJson())) } catch (_: Exception) {}
      o.toString()
    } catch (_: Exception) { "{}" }

    /**
     * The page can probe these capability flags; each returns a fixed value.
     */
    @JavascriptInterface
    fun hasAutoSetup(): Boolean = false

    @JavascriptInterface
    fun hasNativeRotate(): Boolean = true

    @JavascriptInterface
    fun hasNativeScreen(): Boolean = true

    @JavascriptInterface
    fun hasNativeShot(): Boolean = true

    @JavascriptInterface
    fun hasPkgCache(): Boolean = true

    @JavascriptInterface
    fun hasSysMount(): Boolean = true

    @JavascriptInterface
    fun startAutoSetup() {}
    }
}
