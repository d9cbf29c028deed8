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

import android.content.BroadcastReceiver
import android.content.Intent
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * Fullscreen WebView shell for the zer0-steam TV HUD.
 */
class MainActivity : AppCompatActivity() {

    companion object {
        private const val RETRY_MS = 5_000L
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
     * This is first created when onCreate calls setEdgeDir, after mediaServer.start().
     */
    private val edgeCam: EdgeCamera by lazy { EdgeCamera(applicationContext) }

    // screen brightness level in percent
    @Volatile private var _brPct = 100

    /**
     * The three callbacks route sleep actions back into this activity. Each lambda reads webs and
     * the methods at call time, so play only works once webs has been assigned.
     */
    private val sleeper: SleepController by lazy {
        SleepController(this,
            { mode -> webs.play(mode) },
            { stopWeb() },
            { resumeWeb(false) })
    }

    /**
     * This stays unset if setup throws before it is assigned, which is why _asRunnable checks
     * isInitialized before using it.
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
    internal lateinit var cams: CamManager
    private var webLayer: FrameLayout? = null
    internal lateinit var webs: WebViewManager
    private var usbPlayer: UsbPlayerView? = null
    private var usbBadge: TextView? = null
    private var usbReceiver: BroadcastReceiver? = null
    @Volatile private var usbActive = false
    internal var dimOverlay: View? = null
    private var blankView: View? = null
    private var loadedUrl: String? = null
    private var kbLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    /**
     * This main-looper handler runs the media-server watchdog.
     */
    private val handler = Handler(Looper.getMainLooper())

    private var retryScheduled = false
    // renderer-crash recovery counter
    private var rendererRestarts = 0
    private var lastStatus: String = "connecting…"
    private var cpuLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null
    // connectivity callback
    private var netCb: ConnectivityManager.NetworkCallback? = null
    @Volatile private var _netUp = false
    @Volatile private var _lastNetReloadMs = 0L

    // ---- Kiosk hardening ----
    private var escapeUntil = 0L
    private var cornerL: View? = null
    private var cornerR: View? = null
    private var infoView: TextView? = null
    private var cornerTaps = 0      // multi-tap counter for the corner hotspot
    private var lastTapAt = 0L
    private var backTaps = 0        // multi-tap Back counter
    private var lastBackAt = 0L

    private var lastHwid: String = ""

    @Volatile private var hwRoot = -1
    @Volatile private var hwCur = -1
    @Volatile private var hwCurAt = 0L
    @Volatile private var hwBusy = false
    @Volatile private var hwProbing = false
    @Volatile private var nativeOriented = false
    @Volatile private var _webAgoSec = -1
    @Volatile private var currentPageUrl: String = ""

    // ---- Auto-scroll ----
    // Driven by a Handler.postDelayed chain that re-arms itself each tick; it only
    // drags once the user has been idle for _asIdleMs.
    private var _asEnabled = false
    private var _asOneWay = false
    private var _asStep = 0
    private var _asRot = 0
    private var _asLeft = 0f
    private var _asTop = 0f
    private var _lastUserTouchMs = 0L
    /**
     * Auto-scroll has its own Handler, so its posts can be cleared without touching the watchdog's
     * queue on handler.
     */
    private val _asHandler = Handler(Looper.getMainLooper())
    private var _asIntervalMs = 5_000L
    private var _asDir = 1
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

    @Volatile private var _sseSeen = false
    @Volatile private var _lastSseNudgeMs = 0L
    @Volatile private var _lastSseReloadMs = 0L
    @Volatile private var _sseMissRounds = 0
    @Volatile private var _lastMemReloadMs = 0L
    @Volatile private var _realAliveMs = 0L
    @Volatile private var _aliveSinceLoad = false
    @Volatile private var _lastAliveMs = 0L
    @Volatile private var _pageLoadAtMs = 0L
    @Volatile private var _staleNudged = false
    @Volatile private var _arbBlockLogMs = 0L
    @Volatile private var _wasOffline = false
    @Volatile private var _onlineSinceMs = 0L
    // minimum gap between 401-triggered reloads
    private val T401_RELOAD_GAP_MS = 60_000L
    @Volatile private var _t401SinceMs = 0L
    @Volatile private var _t401ReloadAtMs = 0L
    @Volatile private var shellFirst = false
    @Volatile private var _srvOkMs = 0L
    @Volatile private var _hbThread: Thread? = null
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
        runCatching { SleepController.setActive(sleeper) }

        // Any throwable up to loadUrl ends in showFatal and return. That also skips the
        // network-reload and keyboard setup below.
        try {
            // keep the screen awake and enter kiosk mode when device owner
            applyKeepAwake()
            enterKioskIfOwner()

            // start the local media server and point it at the edge-camera directory
            try {
                // Start failures are swallowed here; the watchdog below retries every 5 s.
                mediaServer.start()
                mediaServer.setEdgeDir(edgeCam.getBaseDir())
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
            // -1 is MATCH_PARENT for both width and height.
            root.addView(web, FrameLayout.LayoutParams(-1, -1))

            // camera layer above the web view
            camLayer = FrameLayout(this).apply { isClickable = false; isFocusable = false }
            // Children added later draw on top, so this add order sets the layer stacking.
            root.addView(camLayer, FrameLayout.LayoutParams(-1, -1))
            // camLayer is non-null here because it was assigned two lines above.
            cams = CamManager(this, camLayer!!)

            webLayer = FrameLayout(this).apply { isClickable = false; isFocusable = false }
            root.addView(webLayer, FrameLayout.LayoutParams(-1, -1))
            webs = WebViewManager(this, webLayer!!)

            // USB player, hidden until used
            usbPlayer = UsbPlayerView(this).apply { visibility = View.GONE }
            root.addView(usbPlayer, FrameLayout.LayoutParams(-1, -1))

            // status overlay above the web view
            overlay = TextView(this).apply {
                setTextColor(Color.WHITE); textSize = 18f; gravity = Gravity.CENTER
                setPadding(48, 48, 48, 48)
                text = getString(R.string.connecting)
            }
            root.addView(overlay, FrameLayout.LayoutParams(-1, -1))

            // dim veil: full-screen black below the corner hotspots, hidden and
            // transparent at start
            dimOverlay = View(this).apply {
                setBackgroundColor(Color.BLACK)
                alpha = 0f
                visibility = View.GONE
                isClickable = false
                isFocusable = false
            }
            root.addView(dimOverlay, FrameLayout.LayoutParams(-1, -1))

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

}
