package co.callevex.zer0steam.tv

import android.app.Activity
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J27: a capture reaches the PC server on loopback; without a server cb reports false. */
@RunWith(RobolectricTestRunner::class)
class ScreenShotTest {
    private var server: HttpServer? = null
    private val posts = LinkedBlockingQueue<Pair<String, ByteArray>>()

    @After fun stop() { server?.stop(0) }

    private fun capture(act: Activity): Boolean {
        val res = LinkedBlockingQueue<Boolean>()
        ScreenShot.capture(act, 100, 70) { res.add(it) }
        val end = System.currentTimeMillis() + 10_000
        while (res.isEmpty() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        return res.poll(1, TimeUnit.SECONDS) ?: error("cb not called")
    }

    @Test
    fun captureIsPostedWithHwidThenCbTrue() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/api/tv/screenshot") { ex ->
                posts.add(ex.requestURI.query + " " + ex.requestHeaders.getFirst("Content-Type") to ex.requestBody.readBytes())
                ex.sendResponseHeaders(200, -1); ex.close()
            }
            start()
        }
        val act = Robolectric.buildActivity(Activity::class.java).setup().get()
        Prefs(act).apply { host = "127.0.0.1:${server!!.address.port}"; hwid = "HW-1" }
        assertTrue(capture(act))
        val (head, body) = posts.poll(1, TimeUnit.SECONDS)!!
        assertEquals("hwid=HW-1 image/jpeg", head)
        assertTrue(body.isNotEmpty())

        server!!.stop(0); server = null
        assertEquals(false, capture(act))
        Prefs(act).host = ""
        assertEquals(false, capture(act))
    }
}
