/*
 * Keeps streamed media on app storage, filled by a two-thread background pool that resumes partial
 * downloads and paces them against the link speed. prefetch dedupes requests through inflight and
 * urgent, streams into key.tmp, checks the length against the announced size, renames the file
 * into place, writes a .mime sidecar and always runs evictIfNeeded afterwards. Readers use has,
 * file, fileForKey and mimeForKey. Workers and callers run on different threads, so the shared
 * sets are synchronized and the cached link speed and stats fields are volatile. LRU order rests
 * only on file mtimes, which touchFile bumps and ensureFree and evictIfNeeded sort by.
 */
package co.callevex.zer0steam.tv

import android.content.Context
import android.os.SystemClock
import android.system.Os
import android.system.OsConstants
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.Collections
import java.util.HashSet
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

/**
 * Background prefetch cache for streamed media.
 * A downloader keeps a partial `.tmp` file and **resumes** it with an HTTP Range, so
 * only the bytes not yet on disk are fetched again.
 *
 *  - Keyed by SHA-1 of the URL (of its path for /media/ URLs); a finished download is
 *    moved into place by renaming its `.tmp`.
 *  - Bounded by a size cap (prefs.cacheLimitMB, default 1 GB), LRU-by-mtime eviction.
 *  - Background downloads are rate-capped to a slice of the measured link speed.
 */
class MediaCache(private val ctx: Context, private val prefs: Prefs) {
    /**
     * The directory is created when the cache is constructed; the result of mkdirs is ignored.
     */
    private val dir: File = File(ctx.filesDir, "media-cache").apply { mkdirs() }
    // Cache limit: the user's cacheLimitMB, default 1 GB unless set.
    private var maxBytes: Long = prefs.cacheLimitMB.let { if (it > 0) it.toLong() * 1024 * 1024 else 1024L * 1024 * 1024 }
    /**
     * Holds URLs whose job is queued or running. prefetch uses add returning false as its
     * duplicate test, and the worker's finally block removes the URL, so a failed URL can be
     * fetched again.
     */
    private val inflight: MutableSet<String> = Collections.synchronizedSet(HashSet())
    // URLs requested again while already downloading — given more bandwidth while the
    // media server is busy.
    private val urgent: MutableSet<String> = Collections.synchronizedSet(HashSet())
    /**
     * The 90 s trickle window is counted from when this cache object is built.
     */
    private val bootAt = SystemClock.elapsedRealtime()
    // The pacer asks for the link speed on every chunk; cache it for 30 s.
    @Volatile private var _linkAtMs = 0L
    /**
     * Zero means not yet measured; linkMbps reuses the cached value only while it is positive and
     * younger than 30 s.
     */
    @Volatile private var _linkMbps = 0
    @Volatile private var _statsAt = 0L
    // Number of download workers; the link budget is split across them.
    private val DL_THREADS = 2
    /**
     * The worker threads are daemons, so they never keep the process alive, and they run at
     * priority 4, just below normal. Extra jobs wait in the pool's unbounded queue until one of
     * the two workers is free.
     */
    private val dlPool: java.util.concurrent.ExecutorService =
        java.util.concurrent.Executors.newFixedThreadPool(DL_THREADS) { r -> Thread(r, "zs-prefetch").apply { isDaemon = true; try { priority = 4 } catch (_: Throwable) {} } }
    // Last background-download error, reported in statsJson().
    @Volatile private var _dlErr: String = ""
    /**
     * This placeholder is what statsJson returns until its first real snapshot is rendered.
     */
    @Volatile private var _statsJson: String = "{\"files\":0,\"bytes\":0,\"limitMB\":0}"

    // Move an older cache from cacheDir/media-cache into filesDir/media-cache when the
    // new directory is still empty.
    init {
        try {
            val old = File(ctx.cacheDir, "media-cache")
            // The check `!= false` is also true when listFiles returns null. Each entry is renamed
            // on its own and failures are skipped, so the old directory is removed only if it ends
            // up empty.
            if (old.isDirectory && old.absolutePath != dir.absolutePath && (dir.listFiles()?.isEmpty() != false)) {
                old.listFiles()?.forEach { try { it.renameTo(File(dir, it.name)) } catch (_: Exception) {} }
                old.delete()
            }
        } catch (_: Exception) {}
    }

    // Record a background-download failure reason.
    private fun _noteErr(url: String, why: String) { _dlErr = why + " " + url.substringAfterLast('/').take(60) }
    /** Free disk before a write — if the volume lacks `need` bytes, drop the
     *  least recently used cache files. Best-effort. */
    private fun ensureFree(need: Long) {
        try {
            // Each deleted file's length is added to avail without calling StatFs again, so the
            // loop stops on an estimate. Example: with 100 MB free and need at 164 MB, files are
            // deleted until their summed length reaches 64 MB.
            val st = android.os.StatFs(dir.path); var avail = st.availableBytes
            if (avail >= need) return
            // .tmp files are left out, so a partial that a worker is resuming is never deleted
            // here.
            val files = dir.listFiles { f -> f.isFile && !f.name.endsWith(".tmp") && !f.name.endsWith(".mime") } ?: return  // sidecars go with their file
            for (f in files.sortedBy { it.lastModified() }) { if (avail >= need) break; avail += f.length(); f.delete(); File(f.path + ".mime").delete() }
        } catch (_: Exception) {}
    }
    /**
     * For /media/ URLs only the path is hashed, so the same media reached through another host,
     * port or query string maps to one key. A malformed URL falls back to hashing the whole
     * string.
     */
    private fun keySrc(url: String) = try { val p = URL(url).path ?: ""; if (p.startsWith("/media/")) p else url } catch (_: Exception) { url }
    /**
     * The 20-byte digest becomes 40 lowercase hex characters, which also serve as the file name in
     * dir.
     */
    private fun key(url: String): String { val md = MessageDigest.getInstance("SHA-1").digest(keySrc(url).toByteArray(Charsets.UTF_8)); return md.joinToString("") { "%02x".format(it) } }
    fun file(url: String): File = File(dir, key(url))
    fun keyFor(url: String): String = key(url)
    fun fileForKey(k: String): File = File(dir, k).also { touchFile(it) }  // touch → LRU
    // The Content-Type stored beside a cached file (.mime sidecar).
    fun mimeForKey(k: String): String = try { File(dir, k + ".mime").readText().trim().ifEmpty { "application/octet-stream" } } catch (_: Exception) { "application/octet-stream" }
    private fun mimeFile(url: String) = File(dir, key(url) + ".mime")
    // Bump the mtime at most every 30 s so the LRU order follows use.
    private fun touchFile(f: File) { try { val now = System.currentTimeMillis(); if (now - f.lastModified() > 30_000) f.setLastModified(now) } catch (_: Exception) {} }
    /**
     * A zero-length file counts as absent, and a hit refreshes its LRU position.
     */
    fun has(url: String): Boolean { val f = file(url); val h = f.exists() && f.length() > 0; if (h) touchFile(f); return h }
    /**
     * This returns the complete file's size if there is one, else the size of the .tmp partial, so
     * callers can follow download progress.
     */
    fun bytesOf(url: String) = try { val f = file(url); if (f.exists() && f.length() > 0) f.length() else File(dir, key(url) + ".tmp").let { if (it.exists()) it.length() else 0L } } catch (e: Exception) { 0L }
    fun mimeOf(url: String): String = try { mimeFile(url).readText().trim().ifEmpty { "application/octet-stream" } } catch (e: Exception) { "application/octet-stream" }
    /** Bump a file's mtime so it sorts as recently-used (LRU on serve/prefetch). */
    fun touch(url: String) { try { touchFile(file(url)) } catch (e: Exception) {} }
    /**
     * Values of zero or less are ignored. A lower cap evicts right away, on the caller's thread.
     */
    fun setMaxMB(mb: Int) { if (mb > 0) { maxBytes = mb.toLong() * 1024 * 1024; prefs.cacheLimitMB = mb; evictIfNeeded() } }
    /**
     * The count includes every deleted entry, partials and .mime sidecars among them.
     */
    fun clear(): Int { var n = 0; try { val files = dir.listFiles() ?: return 0; for (f in files) { if (f.isFile && f.delete()) n++ } } catch (_: Exception) {}; return n }
    // Cache usage and download state as JSON (complete files, downloads in progress,
    // bytes in flight, last error). Memoize the rendered JSON for 3 s.
    fun statsJson(): String {
        val now = SystemClock.elapsedRealtime()
        // The check and the rebuild are not synchronized, so two callers near the 3 s boundary may
        // both render a snapshot.
        if (now - _statsAt < 3_000) return _statsJson
        _statsAt = now
        _statsJson = statsJsonNow()
        return _statsJson
    }
    private fun statsJsonNow(): String = try {
        // Excluding sidecars means "files" and "bytes" count only media content, split into
        // complete files and .tmp partials.
        val all = dir.listFiles { f -> f.isFile && !f.name.endsWith(".mime") } ?: emptyArray<File>()  // sidecars aren't cache content
        val done = all.filter { !it.name.endsWith(".tmp") }; val used = done.sumOf { it.length() }
        val partial = all.filter { it.name.endsWith(".tmp") }
        val limitMB = maxBytes / (1024L * 1024)
        // Total and free space of the volume holding the cache.
        var total = 0L; var free = 0L
        try { val st = android.os.StatFs(dir.path); total = st.totalBytes; free = st.availableBytes } catch (_: Exception) {}
        // Quotes and newlines are replaced so the error text cannot end or break the JSON string
        // it is embedded in.
        val err = _dlErr.replace('"', ' ').replace('\n', ' ').take(90)
        "{\"files\":${done.size},\"bytes\":$used,\"limitMB\":$limitMB,\"diskTotalBytes\":$total,\"diskFreeBytes\":$free,\"dlErr\":\"$err\",\"dl\":${partial.size},\"dlBytes\":${partial.sumOf { it.length() }},\"queued\":${inflight.size}}"
    } catch (_: Exception) { "{\"files\":0,\"bytes\":0,\"limitMB\":0}" }

    // Link speed in Mbit/s: an "up" wired NIC's speed, else half the Wi-Fi link speed,
    // else 100. Cached for 30 s.
    private fun linkMbps(): Int {
        val now = SystemClock.elapsedRealtime()
        if (_linkMbps > 0 && now - _linkAtMs < 30_000) return _linkMbps
        _linkAtMs = now
        var mbps = 0
        try {
            for (iface in arrayOf("eth0", "eth1")) {
                val sp = File("/sys/class/net/$iface/speed"); val st = File("/sys/class/net/$iface/operstate")
                // An unreadable operstate is treated as up, so the speed file alone decides.
                if (sp.exists() && (try { st.readText().trim() == "up" } catch (_: Exception) { true })) {
                    mbps = try { sp.readText().trim().toIntOrNull() ?: 0 } catch (_: Exception) { 0 }
                    // Readings outside 10..100000 are discarded, for example -1 or 0, and the next
                    // interface is tried.
                    if (mbps in 10..100_000) { /* usable */ break } else mbps = 0
                }
            }
        } catch (_: Exception) {}
        // Example: a Wi-Fi link speed of 433 gives 216. A missing or non-positive value leaves
        // mbps at 0, which falls back to 100 below.
        if (mbps <= 0) try { mbps = ((ctx.applicationContext.getSystemService(android.content.Context.WIFI_SERVICE) as? android.net.wifi.WifiManager)?.connectionInfo?.linkSpeed ?: 0).let { if (it > 0) it / 2 else 0 } } catch (_: Exception) {}
        _linkMbps = if (mbps <= 0) 100 else mbps
        return _linkMbps
    }
    // Background download budget per worker, in bytes per second.
    private fun refillBpsPerFile(): Long = linkMbps() * 100_000L / DL_THREADS   // (Mbit/s * 0.8 / 8 bits) / DL_THREADS, in bytes

    /** Fire-and-forget link-paced background download. Dedupes in-flight URLs; a repeat
     *  request for a URL already downloading marks it urgent. */
    fun prefetch(url: String, cookie: String?) {
        // Only URLs containing /media/ are fetched; anything else is refused and recorded as the
        // last error.
        if (!url.contains("/media/")) { _noteErr(url, "refused non-media"); return }
        if (has(url)) return
        // The running worker rereads urgent for every chunk, so marking a URL here raises its
        // budget mid-download.
        if (!inflight.add(url)) { urgent.add(url); return }   // already downloading → just order it forward
        dlPool.execute {
            try {
                val tmp = File(dir, key(url) + ".tmp")
                // A leftover .tmp from an earlier failed or short attempt sets the byte offset to
                // resume from.
                val resumeAt = if (tmp.exists()) tmp.length() else 0L
                val c = URL(url).openConnection() as HttpURLConnection
                try { run {
                    if (c is HttpsURLConnection && prefs.allowSelfSigned) { c.sslSocketFactory = trustAll(); c.hostnameVerifier = HostnameVerifier { _, _ -> true } }
                    if (!cookie.isNullOrEmpty()) c.setRequestProperty("Cookie", cookie)
                    c.connectTimeout = 8000; c.readTimeout = 30000; c.requestMethod = "GET"
                    if (resumeAt > 0) c.setRequestProperty("Range", "bytes=$resumeAt-")     // resume the partial file
                    // With a trust-all socket, the peer certificate must match the pinned one
                    // before the request (and its Cookie) is sent.
                    if (c is HttpsURLConnection && prefs.allowSelfSigned) {
                        c.connect()
                        if (!Tofu.verifyConn(c, prefs)) { _noteErr(url, "cert-pin!"); throw java.io.IOException("cert pin mismatch") }
                    }
                    val rc = c.responseCode
                    val resuming = (rc == HttpURLConnection.HTTP_PARTIAL && resumeAt > 0)
                    // Example: with 5 MB on disk, a 200 reply deletes the partial, and the stream
                    // below opens without append, so the full body is written from scratch.
                    if (resumeAt > 0 && !resuming) try { tmp.delete() } catch (_: Exception) {}  // server ignored Range → restart
                    // return@run skips the rest of the block, but the connection is still
                    // disconnected and the finally block still runs.
                    if (rc !in 200..299) { _noteErr(url, "http$rc"); tmp.delete(); return@run }
                    // Example: resuming at 5,000,000 with a 206 reply and Content-Length 3,000,000
                    // gives expected 8,000,000. A reply with an unknown length gives -1, which
                    // skips both the free-space step and the length check.
                    val expected = c.contentLengthLong.let { if (resuming && it >= 0) resumeAt + it else it }
                    // Make room for this file + 64 MB headroom before streaming into it.
                    if (expected > 0) ensureFree(expected + 64L * 1024 * 1024)
                    // The file is opened in append mode only when resuming. The budget is read
                    // once per download, so a change in link speed applies to the next file.
                    c.inputStream.use { ins -> FileOutputStream(tmp, resuming).use { os -> val buf = ByteArray(65536); val refill = refillBpsPerFile(); val t0 = System.nanoTime(); var allowedNs = 0L
                        while (true) {
                            val n = ins.read(buf); if (n < 0) break
                            os.write(buf, 0, n)
                            // Pacing: for the first 90 s after start, and while the media server is
                            // busy, downloads get a trickle (urgent ones more); otherwise the
                            // per-worker share of the link.
                            val now = SystemClock.elapsedRealtime()
                            val byteBudget = if (now - bootAt >= 90_000) {
                                if (!LocalMediaServer.busyNow()) refill
                                else if (urgent.contains(url)) 4_194_304L
                                else 1_228_800L
                            } else 1_228_800L
                            // allowedNs adds up the time this many bytes may take at the current
                            // budget. Example: 65,536 bytes at 1,228,800 B/s adds about 53.3 ms;
                            // if only 10 ms have passed since t0, the worker sleeps about 43 ms.
                            // Because the total counts from t0, a slow stretch builds credit that
                            // lets later chunks run without sleeping.
                            allowedNs += n.toLong() * 1_000_000_000L / byteBudget
                            val elapsedNs = System.nanoTime() - t0
                            val leadNs = allowedNs - elapsedNs
                            // An interrupt ends the loop early, and the length check below then
                            // treats the file as short.
                            if (leadNs > 0L) { val sleepMs = leadNs / 1_000_000; if (sleepMs > 0) try { Thread.sleep(sleepMs) } catch (_: InterruptedException) { break } }
                        }
                        // Make the completed bytes durable before the file counts as cached.
                        os.flush(); try { os.fd.sync() } catch (_: Exception) {} } }
                    // The file is accepted only if it is non-empty and, when a length was
                    // announced, matches it exactly.
                    if (tmp.length() <= 0 || (expected > 0 && tmp.length() != expected)) {
                        // A short read keeps the partial so the next attempt resumes it.
                        if (tmp.length() > 0 && expected > 0 && tmp.length() < expected) { _noteErr(url, "short ${tmp.length()}/$expected"); return@run }
                        // Empty or longer than announced: drop it and start over next time.
                        if (tmp.length() > 0) _noteErr(url, "bad ${tmp.length()}/$expected")
                        tmp.delete()
                        return@run
                    }
                    // The rename result is not checked. The sidecar is written afterwards, so for
                    // a short moment a reader can see the file without its .mime and gets the
                    // octet-stream default.
                    tmp.renameTo(file(url))
                    // Persist the content type beside the file.
                    try { mimeFile(url).writeText((c.contentType ?: "application/octet-stream").substringBefore(';').trim()) } catch (_: Exception) {}
                    // Sync the directory so the rename reaches the disk.
                    try { Os.open(dir.path, OsConstants.O_RDONLY, 0).let { try { Os.fsync(it) } finally { Os.close(it) } } } catch (_: Throwable) {}
                } } finally { c.disconnect() }
            } catch (e: Exception) { _noteErr(url, "${e.javaClass.simpleName ?: "io"}:${e.message ?: ""}".take(48)) }  // the partial .tmp is kept; the next attempt resumes it
            finally { inflight.remove(url); urgent.remove(url); evictIfNeeded() }
        }
    }

    /**
     * Partials are not counted toward the cap. Example: with a cap of 1024 MB and 1100 MB cached,
     * deleting an oldest file of 80 MB leaves 1020 MB and the loop stops.
     */
    private fun evictIfNeeded() {
        try {
            val files = dir.listFiles { f -> f.isFile && !f.name.endsWith(".tmp") && !f.name.endsWith(".mime") } ?: return  // sidecars evict with their file, not alone
            var total = files.sumOf { it.length() }
            if (total <= maxBytes) return
            for (f in files.sortedBy { it.lastModified() }) { if (total <= maxBytes) break; total -= f.length(); f.delete(); File(f.path + ".mime").delete() }
        } catch (_: Exception) {}
    }

    // Accepts any server certificate; the peer is checked against the pinned one by Tofu.verifyConn.
    private fun trustAll(): SSLSocketFactory {
        // Every check is empty and no issuers are listed, so any chain passes the TLS handshake.
        val tm = arrayOf<TrustManager>(object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
            override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
            override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
        })
        // A new TLS context is built on each call; the trust managers above replace the default
        // ones.
        return SSLContext.getInstance("TLS").apply { init(null, tm, SecureRandom()) }.socketFactory
    }
}
