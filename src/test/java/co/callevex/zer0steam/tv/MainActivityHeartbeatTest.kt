/*
 * Heartbeat and the auto-reboot rule, power guards: the running kiosk pings a loopback
 * stand-in of the PC server and applies its orders; root commands land in the su stand-in's log.
 */
package co.callevex.zer0steam.tv

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.provider.Settings
import android.view.View
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityHeartbeatTest {
    /**
     * Bodies of POST /api/tv/ping requests in arrival order; the answer threads fill it, so the
     * test polls it with a timeout rather than reading it directly.
     */
    private val pings = LinkedBlockingQueue<String>()
    /**
     * The JSON body sent back to every request; volatile because the test thread sets it while the
     * answer threads read it, so set it before Kiosk.start() for the first ping to see it.
     */
    @Volatile private var reply = "{}"
    /** The ping endpoint: a bare HTTP responder, as com.sun's HttpServer overwrites the Date header. */
    private val srv = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")).also { s ->
        Thread { while (!s.isClosed) runCatching { s.accept().let { c -> Thread { runCatching { c.use { answer(it) } } }.start() } } }
            .apply { isDaemon = true }.start()
    }

    /**
     * Reads the request head one byte at a time until the blank line, then reads exactly
     * Content-Length body bytes. Every request gets 200 with the current reply, but only pings are
     * queued. If the stream ends before the head is complete, it returns without writing anything.
     */
    private fun answer(c: Socket) {
        val inp = c.getInputStream().buffered()
        val head = StringBuilder()
        while (!head.endsWith("\r\n\r\n")) head.append(inp.read().takeIf { it >= 0 }?.toChar() ?: return)
        // The header name is matched without regard to case, e.g. "content-length: 57" gives 57;
        // with no such header the body is read as empty.
        val len = Regex("Content-Length: *(\\d+)", RegexOption.IGNORE_CASE).find(head)?.groupValues?.get(1)?.toInt() ?: 0
        val body = inp.readNBytes(len).decodeToString()
        // The trailing space means the path must be exactly /api/tv/ping, so a path such as
        // /api/tv/ping?x=1 is answered but not queued.
        if (head.startsWith("POST /api/tv/ping ")) pings.add(body)
        val b = reply.toByteArray()
        // The fixed Date header is what pingAppliesServerOrders expects the clock to be set from;
        // Connection: close keeps it to one request per socket.
        c.getOutputStream().write(("HTTP/1.1 200 OK\r\nDate: Mon, 01 Jan 2024 00:00:00 GMT\r\n" +
            "Content-Length: ${b.size}\r\nConnection: close\r\n\r\n").toByteArray() + b)
    }

    /**
     * Destroys the started activities first, then closes the socket, which makes accept() throw
     * inside runCatching and ends the accept loop because isClosed is now true.
     */
    @After fun stop() { Kiosk.stop(); srv.close() }

    @Test
    @Config(shadows = [DpmCalls::class])
    fun pingAppliesServerOrders() {
        // The hwid is stored before the kiosk starts so that the first ping already carries it.
        Kiosk.prefs("127.0.0.1:${srv.localPort}").hwid = "HW-9"
        DpmCalls.calls.clear()
        // Makes KioskAdmin the device owner in the DevicePolicyManager shadow; DpmCalls then
        // records the calls, including the setTime that is checked below.
        shadowOf(Kiosk.app.getSystemService(DevicePolicyManager::class.java))
            .setDeviceOwner(ComponentName(Kiosk.app, KioskAdmin::class.java))
        // A running SetupActivity gives the exitMenu order something to close, which the wait
        // below checks through setup.isFinishing.
        val setup = Robolectric.buildActivity(SetupActivity::class.java).setup().get()
        reply = """{"arbH":5,"exitMenu":1,"sleep":true,"wakeAt":0,"sleepMode":"screen",""" +
            """"kaMin":7,"wkSec":45,"sse":true,"webAgo":0}"""
        val a = Kiosk.start().get()
        // Waits up to 20 s for the first ping; if none arrives, poll returns null and !! throws.
        val body = JSONObject(pings.poll(20, TimeUnit.SECONDS)!!)
        assertEquals(1, body.getInt("native"))
        assertEquals("HW-9", body.getString("hwid"))
        assertTrue(body.getJSONObject("caps").has("pwr"))       // DevCaps rides on the ping
        // The orders take effect asynchronously, so this pumps the main looper until both the
        // sleep state and the closed setup screen are visible.
        Kiosk.until("orders applied") { SleepController.active?.sleeping == true && setup.isFinishing }
        assertEquals(5, Prefs(a).autoRebootH)
        assertTrue(KeepAlive.statusJson().contains("\"min\":7"))
        assertTrue(WifiKeep.statusJson().contains("\"sec\":45"))
        // the clock is set from the reply's Date header (Mon, 01 Jan 2024 00:00:00 GMT)
        assertTrue(DpmCalls.calls.toString(), DpmCalls.calls.contains("setTime 1704067200000"))
        // the sleep order blanks the screen
        Kiosk.idle()
        assertNotNull(Kiosk.field<View?>(a, "blankView"))
    }

    @Test
    fun autoRebootAsksRootOnlyPastItsLimit() {
        val p = Kiosk.prefs()                 // nothing answers: the server counts as offline
        p.autoRebootH = 1
        // The log length is recorded now, so that suSince reads only the root commands issued
        // after this point.
        val mark = Kiosk.suMark()
        val a = Kiosk.start().get()
        // autoRebootCheck is not public, so it is called through reflection after setAccessible.
        val check = MainActivity::class.java.getDeclaredMethod("autoRebootCheck").apply { isAccessible = true }
        check.invoke(a)
        // After 59 minutes offline the one-hour limit is not reached, so there is no reboot and
        // autoRebootLast stays empty.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(59))
        check.invoke(a)
        assertFalse(Kiosk.suSince(mark).contains("-c reboot"))
        assertEquals("", p.autoRebootLast)
        // The total is now 61 minutes, past the 60-minute limit, so the check asks su to reboot
        // and records a reason starting with "offline@".
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2))
        check.invoke(a)
        assertTrue(Kiosk.suSince(mark).contains("-c reboot"))
        assertTrue(p.autoRebootLast, p.autoRebootLast.startsWith("offline@"))
        // at most two in 24 h
        p.autoRebootLog = "${System.currentTimeMillis()},${System.currentTimeMillis()}"
        val mark2 = Kiosk.suMark()
        // The log already holds two reboots stamped now, so a further 61 minutes offline still
        // triggers no reboot.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(61))
        check.invoke(a)
        assertFalse(Kiosk.suSince(mark2).contains("-c reboot"))
    }

    @Test
    fun powerGuardsApplyTheirSettings() {
        Kiosk.prefs()
        val mark = Kiosk.suMark()
        val a = Kiosk.start().get()
        val cr = a.contentResolver
        Kiosk.until("power guard") {
            // The check passes only when both the global stay-on value and the 1800000 ms (30 min)
            // screen-off timeout sent through su have been applied.
            Settings.Global.getString(cr, "stay_on_while_plugged_in") == "7" &&
                Kiosk.suSince(mark).contains("settings put system screen_off_timeout 1800000")
        }
        Kiosk.until("keep-alive") { Settings.Secure.getString(cr, "attentive_timeout") == "-1" }
        // lastRunAt above zero shows that WifiKeep has run at least once since the start.
        Kiosk.until("wifi keep") { WifiKeep.lastRunAt > 0 }
    }
}
