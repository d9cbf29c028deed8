/*
 * Looks for RTSP cameras on the TV's own /24 and reports them to the PC server. The subnet comes
 * only from ConnectivityManager: the first IPv4 address of the active network's LinkProperties
 * (a prefix longer than /24 narrows the sweep to that prefix). Each host gets a TCP connect to the
 * RTSP port and, when it answers, an RTSP OPTIONS request; a reply starting "RTSP/" counts as a
 * camera. One scan runs at a time on a daemon thread with a small pool, and the result is POSTed
 * as JSON to <baseUrl>/api/tv/cams through ScreenShot.post, also when nothing was found.
 */
package co.callevex.zer0steam.tv

import android.content.Context
import android.net.ConnectivityManager
import android.util.Log
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Collections
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

object CamScanner {
    /** The RTSP port probed; tests point it at a port they can bind. */
    @Volatile internal var port = 554

    private val running = AtomicBoolean(false)

    fun isRunning(): Boolean = running.get()

    fun scanAsync(ctx: Context, prefs: Prefs) {
        if (!running.compareAndSet(false, true)) return
        val app = ctx.applicationContext ?: ctx
        val t = Thread {
            try { scan(app, prefs) } catch (t: Throwable) { log("scan failed: $t") } finally { running.set(false) }
        }
        t.isDaemon = true
        t.start()
    }

    private fun scan(ctx: Context, prefs: Prefs) {
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        val la = cm?.activeNetwork?.let { cm.getLinkProperties(it) }?.linkAddresses
            ?.firstOrNull { it.address is Inet4Address }
        val out = JSONObject().put("hwid", prefs.hwid)
        val found = Collections.synchronizedList(ArrayList<JSONObject>())
        if (la != null) {
            val a = la.address.address
            val ip = ((a[0].toInt() and 255) shl 24) or ((a[1].toInt() and 255) shl 16) or ((a[2].toInt() and 255) shl 8) or (a[3].toInt() and 255)
            val pre = maxOf(24, minOf(32, la.prefixLength))
            val mask = if (pre == 32) -1 else (-1 shl (32 - pre))
            val net = ip and mask; val size = 1 shl (32 - pre)
            // In a /24 the network and broadcast addresses are skipped; a /31 or /32 keeps all.
            val hosts = if (size <= 2) (0 until size).map { net + it } else (1 until size - 1).map { net + it }
            out.put("subnet", "${addr(net).hostAddress}/$pre")
            val pool = Executors.newFixedThreadPool(16)
            for (h in hosts) pool.execute { try { probe(addr(h))?.let { found.add(it) } } catch (_: Throwable) {} }
            pool.shutdown()
            pool.awaitTermination(2, TimeUnit.MINUTES)
        }
        out.put("cams", JSONArray(found.sortedBy { it.optString("ip") }))
        log("scan done: ${found.size} found")
        ScreenShot.post(prefs, "/api/tv/cams", "application/json", out.toString().toByteArray(Charsets.UTF_8))
    }

    private fun addr(i: Int): InetAddress =
        InetAddress.getByAddress(byteArrayOf((i ushr 24).toByte(), (i ushr 16).toByte(), (i ushr 8).toByte(), i.toByte()))

    /** {ip, port, url, server} when host answers RTSP OPTIONS, else null. */
    private fun probe(host: InetAddress): JSONObject? {
        val p = port
        Socket().use { s ->
            try { s.connect(InetSocketAddress(host, p), 400) } catch (_: Exception) { return null }
            s.soTimeout = 1500
            val url = "rtsp://${host.hostAddress}:$p/"
            s.getOutputStream().write("OPTIONS $url RTSP/1.0\r\nCSeq: 1\r\nUser-Agent: zer0steam-tv\r\n\r\n".toByteArray())
            val r = s.getInputStream().bufferedReader()
            val first = try { r.readLine() } catch (_: Exception) { null } ?: return null
            if (!first.startsWith("RTSP/")) return null
            var server = ""
            while (true) {
                val l = try { r.readLine() } catch (_: Exception) { null }
                if (l.isNullOrEmpty()) break
                if (l.startsWith("Server:", true)) server = l.substringAfter(':').trim()
            }
            return JSONObject().put("ip", host.hostAddress).put("port", p).put("url", url).put("server", server)
        }
    }

    private fun log(msg: String) { runCatching { Log.w("ZSCAM", msg) } }
}
