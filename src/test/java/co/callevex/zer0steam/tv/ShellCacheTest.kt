package co.callevex.zer0steam.tv

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** J11: the page shell is copied from a loopback server, then served with the server gone. */
@RunWith(RobolectricTestRunner::class)
class ShellCacheTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private var server: HttpServer? = null
    @Volatile private var page = "<html>v1</html>"
    @Volatile private var jsCode = 200

    @After fun stop() { server?.stop(0) }

    private fun text(c: ShellCache, u: String) = c.serve(u)!!.data.readBytes().toString(Charsets.UTF_8)

    private fun waitFor(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond() && System.currentTimeMillis() < end) Thread.sleep(20)
        assertTrue("timed out", cond())
    }

    @Test
    fun refreshThenServeOfflineKeepingOldAssetOnFailure() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val js = ex.requestURI.path == "/app.js"
                val b = (if (js) "var a=1;" else page).toByteArray()
                ex.responseHeaders.add("Content-Type", if (js) "text/javascript" else "text/html; charset=utf-8")
                ex.sendResponseHeaders(if (js) jsCode else 200, b.size.toLong()); ex.responseBody.use { it.write(b) }
            }
            start()
        }
        val prefs = Prefs(ctx).apply { host = "127.0.0.1:${server!!.address.port}" }
        val pageUrl = prefs.buildUrl(); val js = prefs.baseUrl() + "/app.js"
        val c = ShellCache(ctx, prefs)
        assertFalse(c.has(pageUrl))
        assertNull(c.serve(js))

        c.refresh(pageUrl, listOf(js))
        waitFor { c.has(pageUrl) && c.has(js) }
        assertEquals("text/html", c.serve(pageUrl)!!.mimeType)
        assertEquals("var a=1;", text(c, js))

        // The server changes the page and fails the script: the new page replaces the old one,
        // and the script keeps its previous copy.
        page = "<html>v2</html>"; jsCode = 500
        c.refresh(pageUrl, listOf(js))
        waitFor { c.has(pageUrl) && text(c, pageUrl) == "<html>v2</html>" }
        server!!.stop(0); server = null
        assertEquals("var a=1;", text(c, js))

        // A refresh that cannot reach the page leaves the copy as it is.
        c.refresh(pageUrl, listOf(js))
        Thread.sleep(500)
        assertEquals("<html>v2</html>", text(c, pageUrl))

        assertEquals(1, c.clear())
        assertFalse(c.has(pageUrl))
    }
}
