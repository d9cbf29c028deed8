/*
 * Offline shell: a page finished while online has its same-server assets copied from a
 * loopback server; with the network gone the kiosk's WebViewClient serves those copies.
 */
package co.callevex.zer0steam.tv

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class ShellCacheTest {
    private var server: HttpServer? = null
    @Volatile private var page = "<html>v1</html>"
    @Volatile private var jsCode = 200

    @After fun stop() { Kiosk.stop(); server?.stop(0) }

    private fun online(on: Boolean) {
        val cm = Kiosk.app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        if (on) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    @Test
    fun shellCopiedOnlineIsServedOfflineKeepingAnAssetThatFails() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val js = ex.requestURI.path == "/app.js"
                val b = (if (js) "var a=1;" else page).toByteArray()
                ex.responseHeaders.add("Content-Type", if (js) "text/javascript" else "text/html; charset=utf-8")
                ex.sendResponseHeaders(if (js) jsCode else 200, b.size.toLong()); ex.responseBody.use { it.write(b) }
            }
            start()
        }
        val p = Kiosk.prefs("127.0.0.1:${server!!.address.port}")
        val a = Kiosk.start().get()
        val w = a.web
        val cl = shadowOf(w).webViewClient
        val js = p.baseUrl() + "/app.js"; val api = p.baseUrl() + "/api/x"
        fun serve(u: String) = cl.shouldInterceptRequest(w, Kiosk.mainFrame(u))?.data?.readBytes()?.decodeToString()
        // the page finishes online and names its assets (the script in cacheShellFrom answers)
        fun finishOnline() {
            online(true)
            cl.onPageStarted(w, p.buildUrl(), null); cl.onPageFinished(w, p.buildUrl())
            shadowOf(w).lastEvaluatedJavascriptCallback.onReceiveValue(JSONObject.quote("$js\n$api"))
            online(false)
        }
        assertNull(serve(js))
        finishOnline()
        Kiosk.until("shell copied") { serve(js) == "var a=1;" }
        assertEquals("<html>v1</html>", serve(p.buildUrl()))
        assertNull(serve(api))                           // API paths always go live
        // the server changes the page and fails the script: the script keeps its copy
        page = "<html>v2</html>"; jsCode = 500
        finishOnline()
        Kiosk.until("new page copied") { serve(p.buildUrl()) == "<html>v2</html>" }
        assertEquals("var a=1;", serve(js))
    }
}
