/*
 * Subnet sweep for the PC server. start() takes the device's own IPv4 address from the active
 * network's LinkProperties, probes every address of its /24 on port 8088 (http) and 8443 (https)
 * with a short GET /api/tv-token on a small thread pool, posts progress to the listener on the
 * main thread and completes there with the servers that answered. Handle.cancel() stops it and
 * silences the listener.
 */
package co.callevex.zer0steam.tv

import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.URL
import java.util.Collections
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

object Discovery {

    /** A server that answered; [display] ("host:port") is what gets stored as prefs.host. */
    data class Server(
        val host: String,
        val port: Int,
        val https: Boolean,
        val name: String,
        val version: String,
        val tokenRequired: Boolean,
    ) {
        val display: String get() = "$host:$port"
    }

    /** Both callbacks run on the main thread. */
    interface Listener {
        fun onProgress(done: Int, total: Int)
        fun onComplete(found: List<Server>)
    }

    interface Handle {
        fun cancel()
    }

    private const val HTTP_PORT = 8088
    private const val HTTPS_PORT = 8443
    private const val THREADS = 32
    private const val CONNECT_MS = 400
    private const val READ_MS = 1200

    /** Starts the sweep of the active network's /24; with no IPv4 address it completes empty. */
    fun <T> start(owner: T): Handle where T : Context, T : Listener {
        val main = Handler(Looper.getMainLooper())
        val cancelled = AtomicBoolean(false)
        val prefix = subnetPrefix(owner)
        val pool = Executors.newFixedThreadPool(THREADS) { r -> Thread(r, "discovery").apply { isDaemon = true } }
        val handle = object : Handle {
            override fun cancel() {
                cancelled.set(true)
                pool.shutdownNow()
            }
        }
        if (prefix == null) {
            main.post { if (!cancelled.get()) owner.onComplete(emptyList()) }
            pool.shutdown()
            return handle
        }
        val total = 254
        val done = AtomicInteger(0)
        val found = Collections.synchronizedList(ArrayList<Server>())
        for (i in 1..254) {
            pool.execute {
                try {
                    val host = "$prefix.$i"
                    if (!cancelled.get()) probe(host, HTTP_PORT, false)?.let { found.add(it) }
                    if (!cancelled.get()) probe(host, HTTPS_PORT, true)?.let { found.add(it) }
                } catch (_: Throwable) {
                    // a failed probe is just "nothing there"
                }
                val n = done.incrementAndGet()
                if (!cancelled.get()) main.post {
                    if (cancelled.get()) return@post
                    owner.onProgress(n, total)
                    if (n == total) owner.onComplete(synchronized(found) { found.sortedBy { it.host.substringAfterLast('.').toInt() } })
                }
            }
        }
        pool.shutdown()
        return handle
    }

    /** "a.b.c" of the active network's first IPv4 address, from Android's network APIs only. */
    private fun subnetPrefix(ctx: Context): String? = try {
        val cm = ctx.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val lp = cm.getLinkProperties(cm.activeNetwork)
        val v4 = lp?.linkAddresses?.map { it.address }?.firstOrNull { it is Inet4Address }
        v4?.hostAddress?.substringBeforeLast('.')
    } catch (_: Exception) { null }

    /** GET /api/tv-token; a 200 with a JSON "token" field marks a server. */
    private fun probe(host: String, port: Int, https: Boolean): Server? {
        val scheme = if (https) "https" else "http"
        val conn = URL("$scheme://$host:$port/api/tv-token").openConnection() as HttpURLConnection
        return try {
            if (conn is HttpsURLConnection) {
                conn.sslSocketFactory = DiscoverActivity.trustAllFactory()
                conn.hostnameVerifier = HostnameVerifier { _, _ -> true }
            }
            conn.connectTimeout = CONNECT_MS
            conn.readTimeout = READ_MS
            if (conn.responseCode != 200) return null
            val j = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
            if (!j.has("token")) return null
            Server(host, port, https, "zer0-steam", "", j.optString("token").isNotBlank())
        } catch (_: Exception) {
            null
        } finally {
            conn.disconnect()
        }
    }
}
