/*
 * Setup HTTP API on 8378: /zs/info, /zs/setup (PIN, URL through applyUrl, kiosk start),
 * the 403 / 429 lockout (also for parallel tries), and /zs/devlic (clear, bad key).
 */
package co.callevex.zer0steam.tv

import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Tests the real listener on SetupServer.PORT over loopback sockets. fresh() resets its static
 * state before each test.
 */
@RunWith(RobolectricTestRunner::class)
class SetupServerTest {

    /** The server object outlives a test's Application: rebind it to this one, lockout cleared. */
    @Before
    fun fresh() {
        // Looks up SetupServer's private fields by name. get(null) and set(null) work because
        // these fields are static.
        fun f(n: String) = SetupServer::class.java.getDeclaredField(n).apply { isAccessible = true }
        (f("server").get(null) as? ServerSocket)?.close()
        // Closing the socket and nulling the field let start() bind again. Zeroing failCount and
        // lockUntil removes any lockout an earlier test left.
        f("server").set(null, null); f("failCount").setInt(null, 0); f("lockUntil").setLong(null, 0L)
        // a closed socket frees the port only once its accept thread has left
        for (i in 0 until 40) { SetupServer.start(Kiosk.app); if (f("server").get(null) != null) break; Thread.sleep(50) }
        // Reached after at most 40 starts spaced 50 ms apart, about 2 s. A null field still means
        // the port never became free.
        assertNotNull("port ${SetupServer.PORT} is taken by another process", f("server").get(null))
    }

    /**
     * Returns the status code and the parsed JSON body. Codes of 400 and above are read from
     * errorStream, because HttpURLConnection throws on inputStream for them. Every reply must
     * therefore be JSON.
     */
    private fun http(method: String, path: String, form: String = ""): Pair<Int, JSONObject> {
        val c = URL("http://127.0.0.1:${SetupServer.PORT}$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        // The form is written raw, so callers must URL-encode any value that contains & or =.
        if (method == "POST") { c.doOutput = true; c.outputStream.use { it.write(form.toByteArray()) } }
        val code = c.responseCode
        val text = (if (code < 400) c.inputStream else c.errorStream).bufferedReader().use { it.readText() }
        return code to JSONObject(text)
    }

    @Test
    fun setupWithPinStoresUrlAndStartsKiosk() {
        assertFalse(http("GET", "/zs/info").second.getBoolean("configured"))
        // Encoding keeps the URL's own ?, & and = inside the zsurl field instead of splitting the
        // form.
        val url = URLEncoder.encode("http://127.0.0.1:8088/?token=abc&company=c1", "UTF-8")
        val (code, body) = http("POST", "/zs/setup", "pin=${SetupServer.pin}&zsurl=$url")
        assertEquals(200, code); assertEquals(1, body.getInt("ok"))
        val p = Prefs(Kiosk.app)
        // The URL was split into host with port, the token query value and the company query
        // value.
        assertEquals("127.0.0.1:8088", p.host); assertEquals("abc", p.token); assertEquals("c1", p.company)
        Kiosk.until("kiosk start") { Kiosk.started()?.component?.className == MainActivity::class.java.name }
        assertTrue(http("GET", "/zs/info").second.getBoolean("configured"))
        assertEquals(400, http("POST", "/zs/setup", "pin=${SetupServer.pin}&zsurl=ftp%3A%2F%2Fx").first)
    }

    @Test
    fun wrongPinIsRefusedAndFiveLockTheServer() {
        // Each wrong PIN is refused with 403 and counts as one failure.
        repeat(5) { assertEquals(403, http("POST", "/zs/setup", "pin=000000x&zsurl=127.0.0.1").first) }
        // After five failures even the correct PIN gets 429, on /zs/setup and on /zs/devlic alike,
        // and nothing gets configured.
        assertEquals(429, http("POST", "/zs/setup", "pin=${SetupServer.pin}&zsurl=127.0.0.1").first)
        assertEquals(429, http("POST", "/zs/devlic", "pin=${SetupServer.pin}").first)
        assertFalse(Prefs(Kiosk.app).isConfigured)
    }

    @Test
    fun parallelWrongPinsStillLockAfterFive() {
        // ten tries whose headers all arrive before any body is sent
        val form = "pin=000000x&zsurl=127.0.0.1"
        // Ten connections are opened at once, before any request is sent.
        val socks = (1..10).map { Socket("127.0.0.1", SetupServer.PORT) }
        socks.forEach { it.getOutputStream().write("POST /zs/setup HTTP/1.1\r\nContent-Length: ${form.length}\r\n\r\n".toByteArray()) }
        // Gives the server time to read all ten request heads, so every handler waits on a body
        // that then arrives nearly together.
        Thread.sleep(500)
        socks.forEach { it.getOutputStream().write(form.toByteArray()) }
        // Takes the second token of the status line, so HTTP/1.1 403 Forbidden yields 403.
        val codes = socks.map { s -> s.use { it.getInputStream().bufferedReader().readLine().split(" ")[1] } }
        // Exactly five 403 and five 429 show that concurrent tries cannot all slip past the
        // failure count.
        assertEquals(5, codes.count { it == "403" }); assertEquals(5, codes.count { it == "429" })
    }

    @Test
    fun devlicClearsWithEmptyKeyAndRefusesABadOne() {
        val p = Kiosk.prefs()
        p.devlic = "OLD"
        // once configured, the screen PIN (12345 while none is set) opens the API too
        val (code, body) = http("POST", "/zs/devlic", "pin=12345&key=")
        assertEquals(200, code); assertEquals(1, body.getInt("cleared"))
        assertEquals("", p.devlic)
        // A malformed key gets 400 with the invalid key error and leaves the cleared value as it
        // was.
        val bad = http("POST", "/zs/devlic", "pin=${SetupServer.pin}&key=not-a-key")
        assertEquals(400, bad.first); assertEquals("invalid key", bad.second.getString("error"))
        assertEquals("", p.devlic)
        // GET reports the current state: with no key stored, both hasKey and valid are false.
        val st = http("GET", "/zs/devlic").second
        assertFalse(st.getBoolean("hasKey")); assertFalse(st.getBoolean("valid"))
    }
}
