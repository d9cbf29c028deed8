/*
 * Edge camera and camera tiles end to end through the page's ZSApp bridge, against the
 * camera stand-in (stubs/camera.py, GStreamer's RTSP server) and Debian's ffmpeg behind the
 * ffmpeg asset stand-in.
 */
package co.callevex.zer0steam.tv

import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.widget.FrameLayout
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class CameraJobsTest {
    /**
     * A single camera process serves every test in the class.
     */
    companion object {
        private var cam: Process? = null
        private var camPort = 0
        /**
         * Binds port 0, closes it and returns the number; also used to get a port nothing listens
         * on.
         */
        private fun freePort() = ServerSocket(0).use { it.localPort }

        /** Starts the camera stand-in once for the class and waits until it listens. */
        @BeforeClass @JvmStatic fun camera() {
            camPort = freePort()
            // The script's output goes to target/camera.log, whose text becomes the failure
            // message if it never listens.
            cam = ProcessBuilder("/usr/bin/python3", "stubs/camera.py", "--port", "$camPort")
                .redirectErrorStream(true).redirectOutput(File("target/camera.log")).start()
            val end = System.currentTimeMillis() + 15_000
            // Retries a connect every 100 ms; check fails once the process has exited or 15 s have
            // passed.
            while (runCatching { Socket("127.0.0.1", camPort).close() }.isFailure) {
                check(cam!!.isAlive && System.currentTimeMillis() < end) { File("target/camera.log").readText() }
                Thread.sleep(100)
            }
        }

        @AfterClass @JvmStatic fun stopCamera() { cam?.destroy() }
    }

    @After
    fun end() = Kiosk.stop()

    private val app get() = Kiosk.app
    private val camUrl get() = "rtsp://127.0.0.1:$camPort/cam"

    /** MainActivity configured for a server at host, and its bridge as that server's page calls it. */
    private fun bridge(host: String = "127.0.0.1:9"): Pair<MainActivity, MainActivity.ZSBridge> {
        // The default host is used only as a configured value; the scan test passes its own
        // recording server instead.
        Kiosk.prefs(host).hwid = "HW1"
        val a = Kiosk.start().get()
        return a to Kiosk.bridge(a)
    }

    private fun get(url: String): Pair<Int, String> = (URL(url).openConnection() as HttpURLConnection).run {
        responseCode to inputStream.use { String(it.readBytes(), Charsets.ISO_8859_1) }
    }

    /**
     * Counts the JVM's descendant processes whose command ends in ffmpeg.
     */
    private fun ffmpegs() = ProcessHandle.current().descendants()
        .filter { it.info().command().orElse("").endsWith("ffmpeg") }.count()

    @Test
    fun edgeCameraServesRollingHlsUntilStopped() {
        val (_, b) = bridge()
        Kiosk.idle(6_000)                                  // the media server's watchdog binds it
        val port = b.localServerPort()
        assertTrue(port > 0)
        val url = b.edgeStart("""{"id":"cam","rtsp":"$camUrl"}""")
        assertEquals("http://127.0.0.1:$port/edge/cam/index.m3u8", url)
        val (code, list) = get(url)
        assertEquals(200, code)
        // The first .ts name listed is fetched relative to the playlist.
        val seg = list.lines().first { it.endsWith(".ts") }
        val (segCode, ts) = get(url.replace("index.m3u8", seg))
        assertEquals(200, segCode)
        assertEquals(0x47, ts[0].code)               // MPEG-TS sync byte
        assertTrue(JSONObject(b.edgeStatus()).getBoolean("live"))
        // Exactly one ffmpeg runs for the live camera.
        assertEquals(1L, ffmpegs())
        b.edgeStop()
        assertFalse(JSONObject(b.edgeStatus()).getBoolean("live"))
        // Waits up to 5 s for ffmpeg to exit after the stop.
        val end = System.currentTimeMillis() + 5_000
        while (ffmpegs() > 0 && System.currentTimeMillis() < end) Thread.sleep(100)
        assertEquals(0L, ffmpegs())
        assertEquals(404, (URL(url).openConnection() as HttpURLConnection).responseCode)   // nothing left to serve
    }

    @Test
    fun edgeCameraErrors() {
        val (_, b) = bridge()
        // A closed port fails the probe; the code is returned with an "ERR:" prefix and kept as
        // the status error.
        assertEquals("ERR:PROBE_FAILED", b.edgeStart("""{"id":"cam","rtsp":"rtsp://127.0.0.1:${freePort()}/cam"}"""))
        assertEquals("PROBE_FAILED", JSONObject(b.edgeStatus()).getString("error"))
        // ffmpeg cannot write its output (the camera's folder is a file): its error comes back
        // and the watchdog respawns nothing
        File(app.cacheDir, "edge/cam").writeText("x")
        val r = b.edgeStart("""{"id":"cam","rtsp":"$camUrl"}""")
        assertTrue(r, r.startsWith("ERR:") && r.contains("fail", true))
        // Waits 2.5 s so that any respawn would show as live or as a running ffmpeg.
        Thread.sleep(2_500)
        assertFalse(JSONObject(b.edgeStatus()).getBoolean("live"))
        assertEquals(0L, ffmpegs())
        ShadowBuild.setSupportedAbis(arrayOf("x86_64"))   // no asset for this ABI
        // With the extracted binary gone, ffmpeg can only come from an asset, and there is none
        // for x86_64.
        File(app.filesDir, "bin/ffmpeg").delete()
        assertEquals("ERR:FFMPEG_MISSING", b.edgeStart("""{"id":"cam","rtsp":"$camUrl"}"""))
    }

    @Test
    fun cameraTilesPlayRetryAndHide() {
        val (a, b) = bridge()
        // Camera tiles sit in the second child of the WebView's parent.
        val layer = (a.web.parent as FrameLayout).getChildAt(1) as FrameLayout
        fun state(id: String) = JSONObject(b.camStatus(id)).getString("state")
        b.camShow("1", """{"x":0,"y":0,"w":400,"h":200,"rot":90}""", camUrl, true)
        b.camShow("2", """{"x":0,"y":200,"w":320,"h":180}""", "rtsp://127.0.0.1:${freePort()}/cam", true)
        Kiosk.idle()
        val tile = layer.getChildAt(0)
        val lp = tile.layoutParams as FrameLayout.LayoutParams
        // rot 90 swaps 400×200 to 200 wide and 400 high while the centre (200, 100) stays put:
        // left = 0 + 200 − 100 = 100, top = 0 + 100 − 200 = −100.
        assertEquals(listOf(200, 400, 100, -100), listOf(lp.width, lp.height, lp.leftMargin, lp.topMargin))
        assertEquals(90f, tile.rotation)
        // the closed port is retried after 2 s, then 5 s, then every 15 s
        val retries = { ShadowLog.getLogsForTag("ZSCAM").map { it.msg }.filter { it.startsWith("retry 2 in") } }
        // For each delay, waits until the (i+1)th retry is logged, checks that its delay matches,
        // then advances the clock by that delay.
        for ((i, step) in listOf(2_000L, 5_000L, 15_000L).withIndex()) {
            Kiosk.until("retry $i") { state("1") == "playing" && retries().size > i }
            assertTrue(retries()[i], retries()[i].startsWith("retry 2 in ${step}ms · กล้องปฏิเสธการเชื่อมต่อ"))
            assertEquals("retry", state("2"))
            Kiosk.idle(step)
        }
        assertEquals("playing", state("1"))
        val third = """{"x":400,"y":0,"w":320,"h":180}"""
        b.camShow("3", third, camUrl, true); Kiosk.idle()
        assertEquals("error", state("3"))             // over the cap of two
        b.camHide("1"); Kiosk.idle()
        assertEquals("gone", state("1"))
        assertEquals(1, layer.childCount)
        b.camShow("3", third, camUrl, true)            // the freed slot takes it
        Kiosk.until("3 plays") { state("3") == "playing" }
        // Tiles 2 and 3 each hold a view on the layer.
        assertEquals(2, layer.childCount)
        b.camHideAll(); Kiosk.idle()
        assertEquals(0, layer.childCount)
    }

    @Test
    fun camScanFindsTheCameraOnLoopbackAndReportsIt() {
        val reports = LinkedBlockingQueue<JSONObject>()
        val pc = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/api/tv/cams") { ex ->
                reports.add(JSONObject(String(ex.requestBody.readBytes())))
                ex.sendResponseHeaders(200, -1); ex.close()
            }
            start()
        }
        try {
            val (_, b) = bridge("127.0.0.1:${pc.address.port}")
            val cm = app.getSystemService(ConnectivityManager::class.java)
            // A loopback /32 address limits the scan to 127.0.0.1.
            shadowOf(cm).setLinkProperties(cm.activeNetwork, LinkProperties().apply { addLinkAddress(LinkAddress("127.0.0.1/32")) })
            // Makes the scan probe the camera's port.
            CamScanner.port = camPort
            b.camScan()
            // Allows the scan up to 30 s to post its report.
            val r = reports.poll(30, TimeUnit.SECONDS)!!
            assertEquals("127.0.0.1/32", r.getString("subnet"))
            val c = r.getJSONArray("cams").getJSONObject(0)
            // A found camera is reported as the RTSP root URL of its address and port.
            assertEquals("rtsp://127.0.0.1:$camPort/", c.getString("url"))
            assertTrue(c.getString("server"), c.getString("server").contains("GStreamer"))
        } finally { pc.stop(0) }
    }
}
