package co.callevex.zer0steam.tv

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The first-run screen finds the PC server on loopback (127.0.0.1/24) and connects. */
@RunWith(RobolectricTestRunner::class)
class DiscoverActivityTest {

    /**
     * Each HttpServer a test starts must be added here; one left bound on port 8088 would answer
     * the next test's sweep or block its bind.
     */
    private val servers = ArrayList<HttpServer>()

    /**
     * Runs before setup() starts the sweep, so the first scan already sees the loopback /24.
     */
    @Before
    fun net() = DiscoveryTest.loopbackNetwork()

    @After
    fun stop() = servers.forEach { it.stop(0) }

    /**
     * setup() runs create, start and resume, so discovery is already under way when this returns.
     */
    private fun start() = Robolectric.buildActivity(DiscoverActivity::class.java).setup().get()

    /**
     * Checks cond first, then idles the main looper so callbacks posted from background threads
     * run, sleeping 20 ms a round; check() fails with the waited-for name after 30 s of wall time.
     */
    private fun until(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Only peeks, so the intent stays queued and later calls see the same one; null while nothing
     * was started.
     */
    private fun started(a: DiscoverActivity): Intent? = shadowOf(a).peekNextStartedActivity()

    private fun awaitStarted(a: DiscoverActivity): Intent {
        until("an activity start") { started(a) != null }
        return started(a)!!
    }

    /**
     * The end of a sweep is read from the progress view going GONE, not from any listener.
     */
    private fun scanDone(a: DiscoverActivity) =
        until("sweep end") { a.findViewById<View>(R.id.dProgress).visibility == View.GONE }

    @Test
    fun oneServerConnectsWithFetchedToken() {
        // With exactly one server found, the activity connects on its own, with no list to choose
        // from.
        servers += DiscoveryTest.tokenServer("127.0.0.1", "t1")
        val a = start()
        assertEquals(MainActivity::class.java.name, awaitStarted(a).component?.className)
        val p = Prefs(a)
        assertEquals("127.0.0.1:8088", p.host)
        assertEquals("t1", p.token)
        assertTrue(a.isFinishing)
    }

    @Test
    fun twoServersAreListedAndRetryRescans() {
        servers += DiscoveryTest.tokenServer("127.0.0.1", "t1")
        servers += DiscoveryTest.tokenServer("127.0.0.2", "t2")
        val a = start()
        scanDone(a)
        val results = a.findViewById<LinearLayout>(R.id.dResults)
        // One button per server, in address order: child 1 is 127.0.0.2.
        assertEquals(2, results.childCount)
        assertEquals("127.0.0.2:8088", (results.getChildAt(1) as Button).text.toString())
        assertEquals(a.getString(R.string.discover_found_multi, 2), a.findViewById<TextView>(R.id.dStatus).text.toString())
        // With more than one server nothing starts until one is picked.
        assertNull(started(a))
        // Retry empties the list, shows the progress view again and puts the SetupServer PIN in
        // the status text before rescanning.
        a.findViewById<Button>(R.id.dRetry).performClick()
        assertTrue(a.findViewById<TextView>(R.id.dStatus).text.contains("PIN: " + SetupServer.pin))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.dProgress).visibility)
        assertEquals(0, results.childCount)
        scanDone(a)
        assertEquals(2, results.childCount)
        // Picking the second entry fetches that server's own token, t2.
        results.getChildAt(1).performClick()
        assertEquals(MainActivity::class.java.name, awaitStarted(a).component?.className)
        assertEquals("127.0.0.2:8088", Prefs(a).host)
        assertEquals("t2", Prefs(a).token)
    }

    @Test
    fun manualIpWithoutPortGets8088() {
        val a = start()
        a.findViewById<EditText>(R.id.dIp).setText("http://127.0.0.1/")
        a.findViewById<Button>(R.id.dGo).performClick()
        // no server answers: the token stays blank and the kiosk opens anyway
        assertEquals(MainActivity::class.java.name, awaitStarted(a).component?.className)
        assertEquals("127.0.0.1:8088", Prefs(a).host)
        assertEquals(false, Prefs(a).useHttps)
        assertEquals("", Prefs(a).token)
    }

    @Test
    fun blankManualIpShowsHostRequired() {
        val a = start()
        val ip = a.findViewById<EditText>(R.id.dIp)
        // Whitespace alone counts as blank: the field gets the error and nothing starts.
        ip.setText("  ")
        a.findViewById<Button>(R.id.dGo).performClick()
        assertEquals(a.getString(R.string.host_required), ip.error?.toString())
        assertNull(started(a))
    }

    @Test
    fun noServerFallsBackToCloud() {
        val a = start()
        scanDone(a)
        assertTrue(a.findViewById<TextView>(R.id.dStatus).text.contains("Cloud"))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.dRetry).visibility)
        assertNull(started(a))
        // The cloud host is taken only after about 2.5 s of looper time, so Retry stays usable
        // during that wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
        assertEquals(MainActivity::class.java.name, started(a)?.component?.className)
        assertEquals("cloud-relay.example:8088", Prefs(a).host)
    }

    @Test
    fun manualOpensSetup() {
        val a = start()
        // Manual goes straight to SetupActivity and closes this screen.
        a.findViewById<Button>(R.id.dManual).performClick()
        assertEquals(SetupActivity::class.java.name, started(a)?.component?.className)
        assertTrue(a.isFinishing)
    }

    @Test
    fun tokenFetchFailingOpensSetup() {
        // the sweep's probe is answered, every later token request fails
        servers += DiscoveryTest.tokenServer("127.0.0.1", "t1", okCount = 1)
        val a = start()
        assertEquals(SetupActivity::class.java.name, awaitStarted(a).component?.className)
        assertEquals("127.0.0.1:8088", Prefs(a).host)
        assertEquals("", Prefs(a).token)
    }
}
