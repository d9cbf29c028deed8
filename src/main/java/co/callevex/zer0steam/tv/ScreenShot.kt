/*
 * Captures the activity's window (PixelCopy from API 26, drawing the decor view when that fails),
 * scales it down to maxW pixels wide, compresses it to JPEG at the given quality and POSTs it on a
 * daemon thread to the PC server at <baseUrl>/api/tv/screenshot?hwid=<hwid>, beside the ping.
 * cb gets true when the server answered 2xx, false otherwise (on the UI thread when the capture
 * itself fails, on the posting thread after that). post is shared with CamScanner's
 * report: with allowSelfSigned it trusts any chain for the handshake, then Tofu.verifyConn must
 * accept the certificate before the body is sent.
 */
package co.callevex.zer0steam.tv

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.PixelCopy
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection

object ScreenShot {

    fun capture(act: Activity, maxW: Int, quality: Int, cb: (Boolean) -> Unit) {
        act.runOnUiThread {
            try {
                val v = act.window.decorView
                val w = v.width; val h = v.height
                if (w <= 0 || h <= 0) { done(cb, false); return@runOnUiThread }
                val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                val drawn = { try { v.draw(Canvas(bmp)) } catch (_: Throwable) {}; send(act, bmp, maxW, quality, cb) }
                if (Build.VERSION.SDK_INT >= 26) {
                    try {
                        PixelCopy.request(act.window, bmp, { r ->
                            if (r == PixelCopy.SUCCESS) send(act, bmp, maxW, quality, cb) else drawn()
                        }, Handler(Looper.getMainLooper()))
                    } catch (_: Throwable) { drawn() }
                } else drawn()
            } catch (t: Throwable) { log("capture failed: $t"); done(cb, false) }
        }
    }

    /** Scales and compresses on the UI thread, then uploads on a daemon thread. */
    private fun send(act: Activity, bmp: Bitmap, maxW: Int, quality: Int, cb: (Boolean) -> Unit) {
        val jpeg = try {
            val s = if (maxW in 1 until bmp.width)
                Bitmap.createScaledBitmap(bmp, maxW, maxOf(1, bmp.height * maxW / bmp.width), true) else bmp
            ByteArrayOutputStream().also { s.compress(Bitmap.CompressFormat.JPEG, quality.coerceIn(1, 100), it) }.toByteArray()
        } catch (t: Throwable) { log("encode failed: $t"); done(cb, false); return }
        val prefs = Prefs(act.applicationContext)
        val t = Thread {
            val ok = try {
                post(prefs, "/api/tv/screenshot?hwid=" + URLEncoder.encode(prefs.hwid, "UTF-8"), "image/jpeg", jpeg)
            } catch (_: Throwable) { false }
            done(cb, ok)
        }
        t.isDaemon = true
        t.start()
    }

    /** POSTs body to prefs.baseUrl() + path; true on a 2xx reply. Call off the UI thread. */
    internal fun post(prefs: Prefs, path: String, type: String, body: ByteArray): Boolean {
        val b = prefs.baseUrl()
        if (b.isEmpty()) return false
        var c: HttpURLConnection? = null
        return try {
            c = URL(b + path).openConnection() as HttpURLConnection
            if (c is HttpsURLConnection && prefs.allowSelfSigned) { c.sslSocketFactory = DiscoverActivity.trustAllFactory(); c.hostnameVerifier = HostnameVerifier { _, _ -> true } }
            c.connectTimeout = 8000; c.readTimeout = 15000
            c.requestMethod = "POST"; c.doOutput = true
            c.setRequestProperty("Content-Type", type)
            c.setFixedLengthStreamingMode(body.size)
            if (c is HttpsURLConnection && prefs.allowSelfSigned) { c.connect(); if (!Tofu.verifyConn(c, prefs)) return false }
            c.outputStream.use { it.write(body) }
            c.responseCode in 200..299
        } catch (t: Throwable) { log("post $path failed: $t"); false } finally { try { c?.disconnect() } catch (_: Throwable) {} }
    }

    private fun done(cb: (Boolean) -> Unit, ok: Boolean) { try { cb(ok) } catch (_: Throwable) {} }

    private fun log(msg: String) { runCatching { Log.w("ZSCAP", msg) } }
}
