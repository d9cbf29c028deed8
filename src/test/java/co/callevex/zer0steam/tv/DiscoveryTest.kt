/*
 * Tests Discovery.start directly, with Probe as both the Context and the Listener, recording each
 * progress pair and the final list. awaitFound pumps the main looper until onComplete has run or
 * 30 s pass. The companion helpers are shared with DiscoverActivityTest. tokenServer binds a real
 * HttpServer answering /api/tv-token. loopbackNetwork sets the shadow ConnectivityManager's link
 * address, which gives the sweep its address range.
 */
package co.callevex.zer0steam.tv

import android.content.Context
import android.content.ContextWrapper
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Discovery sweeps the active network's /24 (set to loopback 127.0.0.1/24 here) on port 8088. */
@RunWith(RobolectricTestRunner::class)
class DiscoveryTest {

    /**
     * Stays null in tests that start no server; stop() uses ?. for that case.
     */
    private var server: HttpServer? = null

    /**
     * found stays null until onComplete runs, so an empty list means a finished sweep that found
     * nothing, not one still running.
     */
    class Probe(base: Context) : ContextWrapper(base), Discovery.Listener {
        val progress = ArrayList<Pair<Int, Int>>()
        var found: List<Discovery.Server>? = null
        override fun onProgress(done: Int, total: Int) { progress.add(done to total) }
        override fun onComplete(found: List<Discovery.Server>) { this.found = found }
    }

    @After
    fun stop() { server?.stop(0) }

    /**
     * Returns as soon as onComplete has run; throws if 30 s of wall time pass first.
     */
    private fun awaitFound(p: Probe): List<Discovery.Server> {
        val end = System.currentTimeMillis() + 30_000
        while (p.found == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return p.found ?: error("sweep did not complete")
    }

    @Test
    fun sweepFindsLoopbackServerAndReportsProgress() {
        server = tokenServer("127.0.0.1", "t1")
        loopbackNetwork()
        val p = Probe(RuntimeEnvironment.getApplication())
        val found = awaitFound(p.also { Discovery.start(it) })

        // Data-class equality compares every field of Discovery.Server, so any change to what a
        // probe fills in fails here.
        assertEquals(listOf(Discovery.Server("127.0.0.1", 8088, false, "zer0-steam", "", true)), found)
        assertEquals("127.0.0.1:8088", found[0].display)
        // A /24 holds 256 addresses; leaving out .0 and .255 gives the 254 hosts .1 to .254,
        // reported as the total in every progress call.
        assertTrue(p.progress.isNotEmpty() && p.progress.all { it.second == 254 })
        // The largest done count equals the total, so every host in the range was probed.
        assertEquals(254, p.progress.maxOf { it.first })
    }

    /**
     * loopbackNetwork is not called, so the active network has no IPv4 address. The sweep
     * completes with an empty list and never reports progress.
     */
    @Test
    fun noIpv4AddressCompletesEmptyWithoutProbing() {
        val p = Probe(RuntimeEnvironment.getApplication())
        assertEquals(emptyList<Discovery.Server>(), awaitFound(p.also { Discovery.start(it) }))
        assertTrue(p.progress.isEmpty())
    }

    companion object {
        /** A loopback server on host:8088 whose /api/tv-token answers 200 for the first okCount requests, then 500. */
        fun tokenServer(host: String, token: String, okCount: Int = Int.MAX_VALUE): HttpServer {
            // Counts requests across all handler threads, so okCount bounds the whole server's
            // successful answers, not each client's.
            val n = AtomicInteger()
            return HttpServer.create(InetSocketAddress(host, 8088), 0).apply {
                createContext("/api/tv-token") { ex ->
                    val ok = n.incrementAndGet() <= okCount
                    val b = (if (ok) """{"token":"$token"}""" else "").toByteArray()
                    // A length of -1 sends no body, used for the empty 500 answer; otherwise the
                    // exact byte count is declared.
                    ex.sendResponseHeaders(if (ok) 200 else 500, if (b.isEmpty()) -1 else b.size.toLong())
                    // Closing the response body ends the exchange.
                    ex.responseBody.use { it.write(b) }
                }
                start()
            }
        }

        /** Points the active network at 127.0.0.1/24 through ShadowConnectivityManager. */
        fun loopbackNetwork() {
            val cm = RuntimeEnvironment.getApplication()
                .getSystemService(ConnectivityManager::class.java)!!
            val lp = LinkProperties().apply { addLinkAddress(LinkAddress("127.0.0.1/24")) }
            shadowOf(cm).setLinkProperties(cm.activeNetwork, lp)
        }
    }
}
