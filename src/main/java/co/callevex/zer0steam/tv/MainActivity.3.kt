/*
 * Hosts the app's web UI in a WebView and decides, request by request, whether a package copy, the
 * cached shell or the network answers. The WebViewClient callbacks reset per-load state, hide or
 * show the error overlay, pace reloads after main-frame 401s and schedule a single delayed retry
 * after load failures. Connectivity from isOnline drives both applyCacheMode and the interception
 * choice, and scheduleReload forces cache-first mode with shellFirst before it reloads the built
 * URL. buildMediaResponse turns a local file and an HTTP Range header into a bounded 200 or 206
 * response. Fullscreen video state lives in fullscreenView and customViewCallback, which are
 * always set and cleared together.
 */
package co.callevex.zer0steam.tv

import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.http.SslError
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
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
import androidx.appcompat.app.AppCompatActivity
import java.io.ByteArrayInputStream
import java.io.File
import java.io.RandomAccessFile
import kotlin.ranges.coerceAtLeast

// Excerpt of MainActivity: this file holds the WebView configuration with its client
// callbacks, the media byte-range response builder, error display, network checks,
// cache-mode switching and the delayed reload. Members declared in other parts, used here:
//   private val mediaCache: MediaCache
//   private val shellCache: ShellCache
//   private val pkgCache: PkgCache
//   private val T401_RELOAD_GAP_MS: Long   (minimum gap between two 401 reloads)
//   private fun recoverFromRendererGone()
//   private fun setStatus(s: String)
//   private fun readHwid()
//   private fun cacheShellFrom(view: WebView?)
//   private fun armTokenCookie()
//   private fun safeReloadWeb()
//   private fun pushMountRotIfPending()
//   private fun pushSysMountIfPending()
//   class ZSBridge
class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * This is a one-shot delay, not a repeating timer: another retry comes only when a later
         * error calls scheduleReload again.
         */
        private const val RETRY_MS   = 5000L     // retry every 5s when unreachable
    }

    private lateinit var prefs: Prefs
    /**
     * Bound to the main looper, so the delayed retry touches the WebView and overlay on the UI
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    private lateinit var overlay: TextView
    internal lateinit var web: WebView
    private lateinit var root: FrameLayout

    /**
     * A non-null value means a custom view is on screen, and onShowCustomView then refuses a
     * second one.
     */
    private var fullscreenView: View? = null
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null

    /**
     * Volatile because it is written from page callbacks and read from other threads; it only
     * takes non-blank URLs.
     */
    @Volatile internal var currentPageUrl: String? = null
    // while set, cached shell assets are served before the network is tried
    @Volatile private var shellFirst = false
    // a delayed reload is already pending
    private var retryScheduled = false

    // per-page-load state, reset in onPageStarted
    @Volatile private var _pageLoadAtMs = 0L
    @Volatile private var _aliveSinceLoad = false
    @Volatile private var _sseMissRounds = 0
    // main-frame 401 tracking: first seen / last reload
    @Volatile private var _t401SinceMs = 0L
    /**
     * Starts at 0, so on a device up longer than T401_RELOAD_GAP_MS the first main-frame 401
     * always triggers a reload.
     */
    @Volatile private var _t401ReloadAtMs = 0L
    /**
     * Set by both offline paths, applyCacheMode when the probe reports no network and the retry in
     * scheduleReload.
     */
    @Volatile private var _wasOffline = false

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
                    val resp = try {
                        pkgCache.serve(u).also { if (it == null && isOnline()) pkgCache.prefetchPackage(prefs.baseUrl(), u) }
                    } catch (_: Exception) { null }
                    return resp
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
                _pageLoadAtMs = android.os.SystemClock.elapsedRealtime()
                _aliveSinceLoad = false
                _sseMissRounds = 0
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                // Hides the overlay that showError may have left visible.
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
                // -1 is MATCH_PARENT, and adding it last to root draws it on top of the WebView.
                if (view != null) root.addView(view, FrameLayout.LayoutParams(-1, -1))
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

}
