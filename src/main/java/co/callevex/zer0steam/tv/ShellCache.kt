/*
 * Offline copy of the page shell: the kiosk page and the same-server scripts, stylesheets and
 * preloads it names, kept under the app's files directory in one folder per page URL (sha1 of the
 * URL), each file named by the sha1 of its URL with a .mime sidecar. refresh downloads a whole new
 * copy on a daemon thread into a .tmp folder and swaps it in once the page itself arrived; an
 * asset that fails keeps its previous copy. has and serve read the folder of prefs.buildUrl().
 * Requests carry the WebView's cookies; with allowSelfSigned the connection trusts any chain for
 * the handshake and Tofu.verifyConn must accept the certificate before the request is sent.
 */
package co.callevex.zer0steam.tv

import android.content.Context
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Collections
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection

class ShellCache(private val ctx: Context, private val prefs: Prefs) {

    private val dir = File(ctx.filesDir, "shell-cache").apply { mkdirs() }
    /** Page URLs whose refresh is running; a second refresh of the same page is dropped. */
    private val busy = Collections.synchronizedSet(HashSet<String>())

    private fun sha1(s: String): String =
        MessageDigest.getInstance("SHA-1").digest(s.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    /** The copy of the page configured now. */
    private fun current(): File = File(dir, sha1(prefs.buildUrl()))

    fun has(url: String): Boolean = try {
        File(current(), sha1(url)).let { it.exists() && it.length() > 0 }
    } catch (_: Exception) { false }

    /** The stored copy of url, or null when there is none. */
    fun serve(url: String): WebResourceResponse? = try {
        val d = current(); val f = File(d, sha1(url))
        if (!f.exists() || f.length() <= 0) null else {
            // The sidecar holds the server's Content-Type, e.g. "text/html; charset=utf-8".
            val ct = try { File(d, sha1(url) + ".mime").readText().trim() } catch (_: Exception) { "" }
            val mime = ct.substringBefore(';').trim().ifEmpty { "application/octet-stream" }
            val cs = Regex("charset=([^;]+)", RegexOption.IGNORE_CASE).find(ct)?.groupValues?.get(1)?.trim()
                ?: if (mime.startsWith("text/") || mime.contains("javascript") || mime.contains("json")) "utf-8" else null
            WebResourceResponse(mime, cs, 200, "OK", mapOf("Cache-Control" to "no-cache"), ByteArrayInputStream(f.readBytes()))
        }
    } catch (_: Exception) { null }

    /** Downloads a new copy of pageUrl and urls off the calling (UI) thread. */
    fun refresh(pageUrl: String, urls: List<String>) {
        if (pageUrl.isBlank() || !busy.add(pageUrl)) return
        val t = Thread {
            try {
                val key = sha1(pageUrl)
                val old = File(dir, key); val tmp = File(dir, "$key.tmp")
                tmp.deleteRecursively(); tmp.mkdirs()
                // Without the page itself the old copy stays as it is.
                if (fetchInto(tmp, pageUrl)) {
                    for (u in urls.distinct()) if (u != pageUrl && !fetchInto(tmp, u)) {
                        val n = sha1(u)
                        try { File(old, n).copyTo(File(tmp, n)); File(old, "$n.mime").copyTo(File(tmp, "$n.mime")) } catch (_: Exception) {}
                    }
                    old.deleteRecursively(); tmp.renameTo(old)
                }
                tmp.deleteRecursively()
            } catch (_: Throwable) {} finally { busy.remove(pageUrl) }
        }
        t.isDaemon = true
        t.start()
    }

    /** Deletes every stored copy and returns how many entries there were. */
    fun clear(): Int { var n = 0; try { (dir.listFiles() ?: arrayOf()).forEach { n++; it.deleteRecursively() } } catch (_: Exception) {}; return n }

    /** Stores url's body and Content-Type in d; false on any failure or a non-2xx reply. */
    private fun fetchInto(d: File, url: String): Boolean {
        var c: HttpURLConnection? = null
        return try {
            c = URL(url).openConnection() as HttpURLConnection
            if (c is HttpsURLConnection && prefs.allowSelfSigned) { c.sslSocketFactory = DiscoverActivity.trustAllFactory(); c.hostnameVerifier = HostnameVerifier { _, _ -> true } }
            val cookie = try { android.webkit.CookieManager.getInstance().getCookie(url) } catch (_: Throwable) { null }
            if (!cookie.isNullOrEmpty()) c.setRequestProperty("Cookie", cookie)
            c.connectTimeout = 8000; c.readTimeout = 30000
            // The handshake alone happens here: the request and its cookie go out only after the
            // certificate passed.
            if (c is HttpsURLConnection && prefs.allowSelfSigned) { c.connect(); if (!Tofu.verifyConn(c, prefs)) return false }
            if (c.responseCode !in 200..299) return false
            val bytes = c.inputStream.use { it.readBytes() }
            if (bytes.isEmpty()) return false
            val n = sha1(url)
            File(d, n).writeBytes(bytes)
            File(d, "$n.mime").writeText(c.contentType ?: "")
            true
        } catch (_: Exception) { false } finally { try { c?.disconnect() } catch (_: Throwable) {} }
    }
}
