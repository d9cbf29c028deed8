package co.callevex.zer0steam.tv

import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.jvm.JvmStatic

/**
 * A tiny local HTTP server that serves the on-disk [MediaCache] files over
 * http://127.0.0.1:<port>/c/<key> with Range support, plus edge-HLS files under /edge/.
 */
class LocalMediaServer(private val cache: MediaCache) {
    private var server: ServerSocket? = null
    /**
     * Zero means not bound; set only after a successful bind and reset to zero when the accept
     * loop ends or binding fails.
     */
    @Volatile var port = 0
        private set

    /** Read-throughput telemetry over a rolling 5 s window. */
    @Volatile private var _ioBytes = 0L
    /**
     * Sums read-call time only, not wall time, so idle gaps between requests do not lower the
     * reported rate.
     */
    @Volatile private var _ioNanos = 0L
    @Volatile private var _ioStalls = 0
    @Volatile private var _ioWindowStart = 0L
    fun ioStatsJson(): String {
        val b = _ioBytes; val ns = _ioNanos; val st = _ioStalls
        // MiB per second of read time, e.g. 10485760 bytes over 500,000,000 ns gives 10 / 0.5 =
        // 20.0; with no timed reads in the window it reports -1.
        val mbps = if (ns > 0) (b / 1048576.0) / (ns / 1_000_000_000.0) else -1.0
        return "{\"readMBps\":${if (mbps >= 0) String.format(java.util.Locale.US, "%.1f", mbps) else "-1"},\"stalls\":$st}"
    }
    private fun ioRecord(bytes: Int, nanos: Long) {
        noteServe()
        val now = System.nanoTime()
        // The window resets lazily on the next read more than 5 s after it opened, so the stats
        // can describe an older window until traffic resumes.
        if (now - _ioWindowStart > 5_000_000_000L) { _ioBytes = 0; _ioNanos = 0; _ioStalls = 0; _ioWindowStart = now }
        _ioBytes += bytes; _ioNanos += nanos
        if (nanos > 50_000_000L) _ioStalls++ // >50ms for one read counts as a stall
    }

    /** [busyNow] is true within 3 s of the last served read. */
    companion object {
        /**
         * Lives in the companion, so it is shared by every LocalMediaServer instance in the
         * process.
         */
        @Volatile private var _lastServeMs = 0L
        @JvmStatic fun busyNow(): Boolean = System.currentTimeMillis() - _lastServeMs < 3000L
        @JvmStatic internal fun noteServe() { _lastServeMs = System.currentTimeMillis() }
    }

    @Volatile private var _lastTry = 0L
    fun start() {
        if (server != null) return
        val now = android.os.SystemClock.elapsedRealtime()
        // Bind attempts closer than 1.5 s apart are skipped, so a caller such as urlFor() can see
        // port still 0 right after a failed attempt.
        if (now - _lastTry < 1500L) return // rate-limit bind attempts
        _lastTry = now
        try {
            val ss = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
            port = ss.localPort
            server = ss
            Thread {
                while (!ss.isClosed) {
                    // accept() throws once the socket is closed, which is the only way out of this
                    // loop.
                    val sock = try { ss.accept() } catch (_: Exception) { break }
                    // one daemon thread per connection, normal priority
                    val t = Thread { handle(sock) }
                    t.isDaemon = true
                    try { t.priority = Thread.NORM_PRIORITY } catch (_: Throwable) {}
                    t.start()
                }
                // the accept loop ended (error / closed): tear the socket down and
                // clear state so a later start() can rebind
                try { ss.close() } catch (_: Exception) {}
                // The identity check keeps this thread from clearing the fields if they already
                // point to a newer socket.
                if (server === ss) { server = null; port = 0 }
            }.apply { isDaemon = true }.start()
        } catch (_: Exception) { server = null; port = 0 }
    }

    fun isUp() = port != 0

    /** http URL of a cached file for `mediaUrl`, or "" if not (yet) cached. */
    fun urlFor(mediaUrl: String): String {
        // Lazily starts the server. If start() is rate-limited or fails, port stays 0 and the URL
        // is "".
        if (port == 0) start()
        if (port == 0) return ""
        val key = cache.keyFor(mediaUrl)
        val f = cache.fileForKey(key)
        if (!f.exists() || f.length() <= 0L) return ""
        return "http://127.0.0.1:$port/c/$key"
    }

    @Volatile var edgeDir: java.io.File? = null

    private fun handle(sock: Socket) {
        try {
            // Any read or write that blocks for 15 s throws, and the outer catch and finally then
            // close the socket.
            sock.soTimeout = 15_000
            try { sock.tcpNoDelay = true } catch (_: Exception) {}   // no Nagle coalescing → lower first-byte latency
            try { sock.sendBufferSize = 256 * 1024 } catch (_: Exception) {} // deeper kernel send buffer
            val ins = java.io.BufferedInputStream(sock.getInputStream(), 4096)
            val line = readLine(ins) ?: return
            var range: String? = null
            while (true) {
                // Headers are consumed up to the blank line, or EOF, before routing, and only
                // Range is kept.
                val h = readLine(ins) ?: break
                if (h.isEmpty()) break
                if (h.length >= 6 && h.substring(0, 6).equals("Range:", true)) {
                    range = h.substring(6).trim()
                }
            }
            val parts = line.split(" ")
            if (parts.size < 2 || !parts[0].equals("GET", true)) { status(sock, 400, "Bad Request"); return }
            var target = parts[1]
            val q = target.indexOf('?')
            // The query string is dropped, so /c/<key>?x=1 serves the same file as /c/<key>.
            if (q >= 0) target = target.substring(0, q)

            // Edge-HLS passthrough: /edge/<id>/<file> serves a file from edgeDir, Range-aware.
            if (target.startsWith("/edge/")) {
                serveEdge(sock, target, range)
                return
            }

            if (!target.startsWith("/c/")) { status(sock, 404, "Not Found"); return }
            val key = target.substring(3)
            // Keys that are empty or contain '/' or '..' get a 404 before they ever reach
            // fileForKey().
            if (key.isEmpty() || key.contains("/") || key.contains("..")) { status(sock, 404, "Not Found"); return }
            val f = cache.fileForKey(key)
            if (!f.exists() || f.length() <= 0L) { status(sock, 404, "Not Found"); return }
            // Each hit moves the file's modification time to now. Failures are ignored and do not
            // block serving.
            try { f.setLastModified(System.currentTimeMillis()) } catch (_: Exception) {}
            serveFile(sock, f, cache.mimeForKey(key), range)
        } catch (_: Exception) {
        } finally {
            try { sock.close() } catch (_: Exception) {}
        }
    }

    /** The local edge-HLS index URL for a media id (or "" when unavailable). */
    fun edgeUrl(id: String): String {
        if (port == 0) return ""
        // Unlike urlFor(), this never starts the server. Every character outside [A-Za-z0-9_-]
        // becomes '_', so "a.b/c" becomes "a_b_c".
        val safe = id.replace(Regex("[^A-Za-z0-9_-]"), "_")
        return "http://127.0.0.1:$port/edge/$safe/index.m3u8"
    }

    private fun serveEdge(sock: Socket, target: String, range: String?) {
        val root = edgeDir ?: run { status(sock, 404, "Not Found"); return }
        val rest = target.removePrefix("/edge/")
        if (rest.isEmpty() || rest.contains("..") || rest.startsWith("/")) { status(sock, 404, "Not Found"); return }
        val parts = rest.split("/")
        if (parts.size != 2 || parts.any { it.isEmpty() || it.contains("..") }) {
            status(sock, 404, "Not Found"); return
        }
        val f = java.io.File(java.io.File(root, parts[0]), parts[1])
        if (!f.exists() || f.length() <= 0L) { status(sock, 404, "Not Found"); return }
        val mime = when {
            f.name.endsWith(".m3u8") -> "application/vnd.apple.mpegurl"
            f.name.endsWith(".ts") -> "video/mp2t"
            else -> "application/octet-stream"
        }
        serveFile(sock, f, mime, range)
    }

    private fun serveFile(sock: Socket, f: java.io.File, mime: String, rangeHeader: String?) {
        val fileLen = f.length()
        var s = 0L; var e = fileLen - 1
        var is206 = false
        // Only the first bytes=start-end spec is parsed. Multiple ranges are not split, and the
        // first one found is used.
        val m = rangeHeader?.let { Regex("bytes=(\\d*)-(\\d*)").find(it) }
        if (m != null) {
            val sg = m.groupValues[1]; val eg = m.groupValues[2]
            // Suffix form: with fileLen 1000, "bytes=-300" gives s=700 and e=999, so 300 bytes are
            // sent with 206.
            if (sg.isEmpty() && eg.isNotEmpty()) { s = (fileLen - eg.toLong()).coerceAtLeast(0); is206 = true }
            else {
                if (sg.isNotEmpty()) { s = sg.toLong(); is206 = true }
                if (eg.isNotEmpty()) e = eg.toLong()
            }
        }
        if (s < 0) s = 0; if (e >= fileLen) e = fileLen - 1
        // An end past the file is clamped, so "bytes=900-2000" gives 900-999. A start past the
        // end, such as "bytes=500-100" or "bytes=-0", falls back to a full 200 response.
        if (s > e) { s = 0; e = fileLen - 1; is206 = false }
        var contentLen = e - s + 1

        val out = sock.getOutputStream()
        val sb = StringBuilder()
        sb.append(if (is206) "HTTP/1.1 206 Partial Content\r\n" else "HTTP/1.1 200 OK\r\n")
        sb.append("Content-Type: ").append(mime).append("\r\n")
        sb.append("Content-Length: ").append(contentLen).append("\r\n")
        sb.append("Accept-Ranges: bytes\r\n")
        sb.append("Access-Control-Allow-Origin: *\r\n")
        if (is206) sb.append("Content-Range: bytes ").append(s).append('-').append(e).append('/').append(fileLen).append("\r\n")
        sb.append("Cache-Control: no-store\r\n")
        sb.append("Connection: close\r\n\r\n")
        // The header is written before any file data, so a later read failure cannot change the
        // status already sent.
        out.write(sb.toString().toByteArray(Charsets.US_ASCII))

        val buf = ByteArray(65536)  // 64k reads
        java.io.RandomAccessFile(f, "r").use { raf ->
            raf.seek(s)
            var left = contentLen
            while (left > 0) {
                val want = (if (left < buf.size) left else buf.size.toLong()).toInt()
                val t0 = System.nanoTime()
                // Each read is timed separately, so one slow disk read over 50 ms counts as a
                // stall in ioRecord().
                val n = raf.read(buf, 0, want)
                if (n <= 0) break
                ioRecord(n, System.nanoTime() - t0)
                out.write(buf, 0, n)
                left -= n
            }
        }
        out.flush()
    }

    /**
     * Sends a body-less response, and write errors are swallowed because the caller's finally
     * closes the socket anyway.
     */
    private fun status(sock: Socket, code: Int, msg: String) {
        try {
            val out = sock.getOutputStream()
            val b = "HTTP/1.1 $code $msg\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
            out.write(b.toByteArray(Charsets.US_ASCII))
        } catch (_: Exception) {}
    }

    /**
     * Reads one byte at a time so the BufferedInputStream is not over-consumed. Each byte maps to
     * one char, CR is dropped, and LF ends the line. It returns null only when EOF comes before
     * any byte, and a line cut off by EOF is returned as is.
     */
    private fun readLine(ins: java.io.InputStream): String? {
        val sb = StringBuilder()
        var c = ins.read()
        if (c == -1) return null
        while (c != -1 && c != '\n'.code) { if (c != '\r'.code) sb.append(c.toChar()); c = ins.read() }
        return sb.toString()
    }
}
