/*
 * Runs PkgCache, MediaCache and LocalMediaServer against an in-process loopback HttpServer that
 * serves a map of path to (content type, body). Each request path is logged with its Range header,
 * so a test can tell whether a fetch happened by comparing the log's size. Prefetches finish on
 * other threads, so the tests poll with waitFor or sleep briefly before checking files under
 * filesDir. ShadowStatFs supplies the free space that the media-cache folder reports.
 */
package co.callevex.zer0steam.tv

import android.content.Context
import android.os.SystemClock
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Collections

/** PkgCache and MediaCache + LocalMediaServer, against a loopback HTTP server. */
@RunWith(RobolectricTestRunner::class)
class CachesTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val files = HashMap<String, Pair<String, ByteArray>>()   // path -> (type, body)
    private val chunked = HashSet<String>()                           // paths sent with no length
    /**
     * Synchronized because the server's handler threads append to it while the test thread reads
     * its size and contents.
     */
    private val log: MutableList<String> = Collections.synchronizedList(ArrayList())
    /**
     * Port 0 lets the OS choose a free port, which base reads back; a backlog of 0 means the
     * system default.
     */
    private val srv = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex -> answer(ex) }; start()
    }
    private val base = "http://127.0.0.1:${srv.address.port}"

    /** Serves `files`, honouring "Range: bytes=N-"; `chunked` ones announce no length. */
    private fun answer(ex: HttpExchange) {
        val range = ex.requestHeaders.getFirst("Range")
        log.add(ex.requestURI.rawPath + (range?.let { " $it" } ?: ""))
        val f = files[ex.requestURI.rawPath]
        // A length of -1 sends a 404 with no body.
        if (f == null) { ex.sendResponseHeaders(404, -1); ex.close(); return }
        ex.responseHeaders.add("Content-Type", f.first)
        // "Range: bytes=1200-" gives from = 1200; a missing or unparsable header gives 0, which
        // means a full 200 reply.
        val from = range?.substringAfter("bytes=")?.substringBefore('-')?.toIntOrNull() ?: 0
        // For a 5000-byte body from 1200 this announces "bytes 1200-4999/5000".
        if (from > 0) ex.responseHeaders.add("Content-Range", "bytes $from-${f.second.size - 1}/${f.second.size}")
        // A length of 0 makes HttpServer use chunked encoding with no Content-Length; otherwise
        // the length is what remains after from, e.g. 3800.
        ex.sendResponseHeaders(if (from > 0) 206 else 200, if (ex.requestURI.rawPath in chunked) 0 else (f.second.size - from).toLong())
        ex.responseBody.use { it.write(f.second, from, f.second.size - from) }
    }

    /**
     * Stopping with no delay after each test frees the port.
     */
    @After fun stop() = srv.stop(0)

    /**
     * Polls every 20 ms for up to 10 s (10_000_000_000 ns), then asserts once more, so a timeout
     * fails the test.
     */
    private fun waitFor(what: () -> Boolean) { val end = System.nanoTime() + 10_000_000_000L; while (!what() && System.nanoTime() < end) Thread.sleep(20); assertTrue(what()) }

    @Test
    fun packagePrefetchedFromManifestAndServed() {
        // Manifest paths are relative to the package folder; "a b.png" is then requested
        // percent-encoded, as served at the next line but one.
        files["/html/pk1/_manifest.json"] = "application/json" to """{"files":[{"p":"index.html"},{"p":"img/a b.png","size":3}]}""".toByteArray()
        files["/html/pk1/index.html"] = "text/html; charset=utf-8" to "<p>hi</p>".toByteArray()
        files["/html/pk1/img/a%20b.png"] = "image/png" to byteArrayOf(1, 2, 3)
        val pc = PkgCache(ctx, Prefs(ctx))
        assertTrue(pc.owns("$base/html/pk1/", base)); assertFalse(pc.owns("$base/api/x", base))
        // Nothing is served before the package is fetched.
        assertNull(pc.serve("$base/html/pk1/index.html"))
        pc.prefetchPackage(base, "$base/html/pk1/")
        // The .done marker appears only once every file in the manifest is stored.
        waitFor { File(ctx.filesDir, "pkg-cache/pk1/.done").exists() }
        val img = pc.serve("$base/html/pk1/img/a%20b.png")!!
        assertEquals("image/png", img.mimeType)
        assertEquals(listOf<Byte>(1, 2, 3), img.data.readBytes().toList())
        val page = pc.serve("$base/html/pk1/")!!            // a folder URL is its index.html
        assertEquals("text/html", page.mimeType); assertEquals("utf-8", page.encoding)
        assertTrue(page.responseHeaders["Content-Security-Policy"]!!.startsWith("sandbox"))
        // a done package is not fetched again
        val n = log.size
        // Another URL in a done package makes no request: the log size is unchanged 200 ms later.
        pc.prefetchPackage(base, "$base/html/pk1/x")
        Thread.sleep(200); assertEquals(n, log.size)
    }

    @Test
    fun packageWithMissingFileIsRetriedOnlyAfterPause() {
        // gone.css has no entry in files, so the server answers 404 for it.
        files["/html/pk2/_manifest.json"] = "application/json" to """{"files":[{"p":"a.js"},{"p":"gone.css"}]}""".toByteArray()
        files["/html/pk2/a.js"] = "" to "x=1".toByteArray()
        val pc = PkgCache(ctx, Prefs(ctx))
        pc.prefetchPackage(base, "$base/html/pk2/a.js")
        // Waits until the failing request has been made, then sleeps so the worker can finish.
        waitFor { log.contains("/html/pk2/gone.css") }
        Thread.sleep(200)
        // One missing file keeps the package from being marked done, though a.js is still served.
        assertFalse(File(ctx.filesDir, "pkg-cache/pk2/.done").exists())
        assertEquals("text/javascript", pc.serve("$base/html/pk2/a.js")!!.mimeType)  // no type sent: guessed
        val n = log.size
        pc.prefetchPackage(base, "$base/html/pk2/a.js")   // within 120 s of the failure
        Thread.sleep(200); assertEquals(n, log.size)
    }

    @Test
    fun mediaResumedCachedWithSidecarAndServedWithRange() {
        // Each byte is its index mod 251, so any offset error in a resumed download shows up in
        // the content comparison.
        val body = ByteArray(5000) { (it % 251).toByte() }
        files["/media/v.mp4"] = "video/mp4" to body
        // The ?t=1 query reaches the server, but answer matches on rawPath alone.
        val url = "$base/media/v.mp4?t=1"
        // Robolectric's StatFs uses 4096-byte blocks, so 100,000 free blocks give about 409 MB.
        ShadowStatFs.registerStats(File(ctx.filesDir, "media-cache"), 100_000, 100_000, 100_000)
        val mc = MediaCache(ctx, Prefs(ctx))
        // The first 1200 bytes are left as a .tmp file; prefetch must resume them with
        // "bytes=1200-".
        File(mc.file(url).path + ".tmp").writeBytes(body.copyOf(1200))      // an earlier partial download
        mc.prefetch(url, null)
        waitFor { mc.has(url) }
        assertTrue(log.contains("/media/v.mp4 bytes=1200-"))
        assertTrue(body.contentEquals(mc.file(url).readBytes()))
        // The .mime sidecar may be written after has() turns true, so it is awaited separately.
        waitFor { mc.mimeOf(url) == "video/mp4" }
        val w = "$base/media/w.mp4"                        // resumed with no announced length
        // The resumed reply is a 206 with a Content-Range but no length, and the joined file must
        // still match.
        files["/media/w.mp4"] = "video/mp4" to body; chunked += "/media/w.mp4"
        File(mc.file(w).path + ".tmp").writeBytes(body.copyOf(1200))
        mc.prefetch(w, null)
        waitFor { mc.has(w) }
        assertTrue(body.contentEquals(mc.file(w).readBytes()))
        mc.prefetch("$base/page.html", null)              // only /media/ is fetched

        val server = LocalMediaServer(mc)
        SystemClock.sleep(3000)                            // the server binds only after 1.5 s of uptime
        // The refused page.html shows up in the stats.
        assertTrue(mc.statsJson().contains("refused non-media"))
        val local = server.urlFor(url)
        assertTrue(local, local.startsWith("http://127.0.0.1:${server.port}/c/"))
        // The path after the port, e.g. "/c/…", is requested for bytes 10 to 19 of 5000, which is
        // 10 bytes.
        val (head, part) = get(server.port, local.substringAfter(server.port.toString()), "bytes=10-19")
        assertTrue(head, head.startsWith("HTTP/1.1 206"))
        assertTrue(head.contains("Content-Type: video/mp4") && head.contains("Content-Range: bytes 10-19/5000"))
        assertTrue(body.copyOfRange(10, 20).contentEquals(part))
        // An encoded "../" in the path is answered with 404.
        assertTrue(get(server.port, "/c/..%2Fx", null).first.startsWith("HTTP/1.1 404"))
    }

    /**
     * Sends a raw HTTP/1.1 request and reads to EOF, so this returns only once the server closes
     * the connection.
     */
    private fun get(port: Int, path: String, range: String?): Pair<String, ByteArray> = Socket("127.0.0.1", port).use { s ->
        s.getOutputStream().write("GET $path HTTP/1.1\r\nHost: x\r\n${range?.let { "Range: $it\r\n" } ?: ""}\r\n".toByteArray())
        // ISO_8859_1 maps each byte to one char, so the index of the first blank line in the
        // string is also a byte offset; the +4 skips CRLFCRLF.
        val all = s.getInputStream().readBytes(); val cut = String(all, Charsets.ISO_8859_1).indexOf("\r\n\r\n") + 4
        String(all, 0, cut, Charsets.ISO_8859_1) to all.copyOfRange(cut, all.size)
    }

    @Test
    fun lowDiskAndCapEvictWholeFilesWithTheirSidecars() {
        val mc = MediaCache(ctx, Prefs(ctx))
        val old = "$base/media/old.jpg"
        files["/media/old.jpg"] = "image/jpeg" to ByteArray(700_000)
        files["/media/new.png"] = "image/png" to ByteArray(4097)
        ShadowStatFs.registerStats(File(ctx.filesDir, "media-cache"), 100_000, 100_000, 100_000)
        mc.prefetch(old, null); waitFor { mc.has(old) && mc.mimeOf(old) == "image/jpeg" }
        // Back-dating the file by 60 s and its sidecar by 120 s makes old.jpg the oldest entry.
        mc.file(old).setLastModified(System.currentTimeMillis() - 60_000)
        File(mc.file(old).path + ".mime").setLastModified(System.currentTimeMillis() - 120_000)
        // free space one byte short of the new file plus 64 MB headroom: the oldest entry goes
        ShadowStatFs.registerStats(File(ctx.filesDir, "media-cache"), 100_000, 16_385, 16_385)
        mc.prefetch("$base/media/new.png", null); waitFor { mc.has("$base/media/new.png") }
        assertFalse(mc.has(old))
        // Sorted, the folder must hold exactly the new file and, after it, the same name plus
        // ".mime".
        waitFor { File(ctx.filesDir, "media-cache").list()!!.sorted().let { it.size == 2 && it[1] == it[0] + ".mime" } }
        // a lower cap evicts the least recently used file with its sidecar
        files["/media/b.jpg"] = "image/jpeg" to ByteArray(1_100_000)
        ShadowStatFs.registerStats(File(ctx.filesDir, "media-cache"), 100_000, 100_000, 100_000)
        mc.prefetch("$base/media/b.jpg", null); waitFor { mc.has("$base/media/b.jpg") }
        // b.jpg is back-dated to be older than new.png, so it is the least recently used file.
        mc.file("$base/media/b.jpg").setLastModified(System.currentTimeMillis() - 60_000)
        // Eviction is checked right after this call with no waiting, so setMaxMB evicts before it
        // returns; new.png and its sidecar stay.
        mc.setMaxMB(1)
        assertFalse(mc.has("$base/media/b.jpg")); assertFalse(File(mc.file("$base/media/b.jpg").path + ".mime").exists())
        assertEquals("image/png", mc.mimeOf("$base/media/new.png"))
    }
}
