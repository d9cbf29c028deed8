/*
 * Points Prefs at a loopback server that records each JSON body posted to /api/tv/cams, gives the
 * active network empty LinkProperties, and expects scanAsync to post a report whose cams array is
 * empty.
 */
package co.callevex.zer0steam.tv

import android.net.ConnectivityManager
import android.net.LinkProperties
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * With no IPv4 address on the active network, CamScanner scans nothing and reports no
 * cameras (the scan and the tiles themselves run through the bridge in CameraJobsTest).
 */
@RunWith(RobolectricTestRunner::class)
class CamScannerTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private var server: HttpServer? = null
    /**
     * Each posted report body, parsed, is queued here for the test thread.
     */
    private val reports = LinkedBlockingQueue<JSONObject>()

    @After fun stop() { server?.stop(0) }

    @Test
    fun noIpv4AddressReportsNoCameras() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/api/tv/cams") { ex ->
                reports.add(JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8)))
                ex.sendResponseHeaders(200, -1); ex.close()
            }
            start()
        }
        // The host is stored as ip:port, without a scheme.
        Prefs(ctx).apply { host = "127.0.0.1:${server!!.address.port}"; hwid = "HW1" }
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        // Empty LinkProperties carry no link address at all.
        shadowOf(cm).setLinkProperties(cm.activeNetwork, LinkProperties())
        CamScanner.scanAsync(ctx, Prefs(ctx))
        // A null poll after 10 s throws, which fails the test.
        assertEquals(0, reports.poll(10, TimeUnit.SECONDS)!!.getJSONArray("cams").length())
    }
}
