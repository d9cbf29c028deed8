package co.callevex.zer0steam.tv

import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.os.Looper
import android.widget.FrameLayout
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * J18: CamScanner finds an RTSP listener on loopback and reports it; camera tiles reach
 * "playing" against a TCP listener and retry against a closed port.
 */
@RunWith(RobolectricTestRunner::class)
class CamScannerTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private var server: HttpServer? = null
    private var rtsp: ServerSocket? = null
    private val reports = LinkedBlockingQueue<JSONObject>()

    @After fun stop() { server?.stop(0); rtsp?.close() }

    /** A listener that answers every connection with an RTSP reply. */
    private fun rtspListener(): ServerSocket {
        val s = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
        Thread {
            try { while (true) s.accept().use { c ->
                c.getInputStream().bufferedReader().readLine()
                c.getOutputStream().write("RTSP/1.0 200 OK\r\nCSeq: 1\r\nServer: TestCam\r\n\r\n".toByteArray())
            } } catch (_: Exception) {}
        }.apply { isDaemon = true }.start()
        return s
    }

    private fun pcServer() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/api/tv/cams") { ex ->
                reports.add(JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8)))
                ex.sendResponseHeaders(200, -1); ex.close()
            }
            start()
        }
        Prefs(ctx).apply { host = "127.0.0.1:${server!!.address.port}"; hwid = "HW1" }
    }

    private fun loopback(cidr: String?) {
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        val lp = LinkProperties().apply { if (cidr != null) addLinkAddress(LinkAddress(cidr)) }
        shadowOf(cm).setLinkProperties(cm.activeNetwork, lp)
    }

    @Test
    fun scanFindsRtspListenerOnLoopbackAndReportsIt() {
        pcServer(); rtsp = rtspListener(); loopback("127.0.0.1/24")
        CamScanner.port = rtsp!!.localPort
        CamScanner.scanAsync(ctx, Prefs(ctx))
        assertTrue(CamScanner.isRunning())
        val r = reports.poll(60, TimeUnit.SECONDS)!!
        assertEquals("HW1", r.getString("hwid"))
        assertEquals("127.0.0.0/24", r.getString("subnet"))
        val cams = r.getJSONArray("cams")
        assertEquals(1, cams.length())
        assertEquals("127.0.0.1", cams.getJSONObject(0).getString("ip"))
        assertEquals("TestCam", cams.getJSONObject(0).getString("server"))
        val end = System.currentTimeMillis() + 10_000; while (CamScanner.isRunning() && System.currentTimeMillis() < end) Thread.sleep(20)
        assertFalse(CamScanner.isRunning())
    }

    @Test
    fun noIpv4AddressReportsNoCameras() {
        pcServer(); loopback(null)
        CamScanner.scanAsync(ctx, Prefs(ctx))
        assertEquals(0, reports.poll(10, TimeUnit.SECONDS)!!.getJSONArray("cams").length())
    }

    @Test
    fun tilesPlayAgainstListenerAndRetryAgainstClosedPort() {
        rtsp = rtspListener()
        val closed = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).let { val p = it.localPort; it.close(); p }
        val cams = CamManager(ctx, FrameLayout(ctx))
        cams.show("1", """{"x":0,"y":0,"w":320,"h":180}""", "rtsp://u:p@127.0.0.1:${rtsp!!.localPort}/s", true)
        cams.show("2", """{"x":0,"y":180,"w":320,"h":180}""", "rtsp://127.0.0.1:$closed/s", true)
        fun state(id: String) = JSONObject(cams.status(id)).getString("state")
        val end = System.currentTimeMillis() + 10_000
        while ((state("1") != "playing" || state("2") != "retry") && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
        assertEquals("playing", state("1"))
        assertEquals("retry", state("2"))
        assertEquals("กล้องปฏิเสธการเชื่อมต่อ", JSONObject(cams.status("2")).getString("err"))
        cams.hideAll(); shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, cams.count())
    }
}
