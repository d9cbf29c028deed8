/*
 * The ZSBridge inner class is the set of methods the page in the WebView calls from JavaScript:
 * sleep, brightness, media cache, edge camera, cache clearing and device statistics. Every call
 * that changes something first checks trustedCaller() and then returns early, or returns an "ERR:"
 * or zero-count answer. Read-only calls wrap their work in try and return "{}", false, 0 or ""
 * when it fails. The first deviceStats() call starts a daemon thread that rebuilds a JSON snapshot
 * every second. Callers only read the latest snapshot. The previous-sample fields are touched only
 * by that thread, through buildDeviceStats, coreLoads and ioWaitPct.
 */
package co.callevex.zer0steam.tv

import android.app.ActivityManager
import android.os.Debug
import android.os.SystemClock
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

// The inner ZSBridge class that the web page calls through JavaScript, with its sleep, cache,
// edge camera and device statistics helpers.
// Members used here but declared elsewhere in this class:
//   private val mediaCache: MediaCache
//   private val mediaServer: LocalMediaServer
//   private val shellCache: ShellCache
//   private val pkgCache: PkgCache
//   private val edgeCam: EdgeCamera
//   private val sleeper: SleepController
//   private fun safeReloadWeb()
//   fun applyDim()
//   private fun trustedCaller(): Boolean
class MainActivity : AppCompatActivity() {

  /**
   * Can still be uninitialized when clearCache runs, which is why that method checks isInitialized
   * before using it.
   */
  private lateinit var web: WebView

  @Volatile
  private var _brPct: Int = 0

  /** JavaScript bridge for the web page: sleep, brightness, media cache, edge camera and device stats. */
  inner class ZSBridge {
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
  }
}
