/*
 * J1 process start: App.onCreate brings up the setup server on 8378 with a 6-digit PIN, the
 * Relaunch watchdog and the crash handler.
 */
package co.callevex.zer0steam.tv

import java.net.Socket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun processStartBringsUpSetupServerRelaunchAndCrashHandler() {
        val app = Kiosk.app
        assertTrue(app is App)
        assertTrue(SetupServer.pin, SetupServer.pin.matches(Regex("\\d{6}")))
        val info = Socket("127.0.0.1", SetupServer.PORT).use { s ->
            s.getOutputStream().write("GET /zs/info HTTP/1.0\r\n\r\n".toByteArray())
            s.getInputStream().readBytes().decodeToString()
        }
        assertTrue(info, info.startsWith("HTTP/1.1 200") && info.contains("\"app\":\"zer0steam-tv\""))
        assertTrue(Thread.getDefaultUncaughtExceptionHandler()!!.javaClass.name.startsWith(App::class.java.name))
        // the watchdog brings the kiosk back every 15 s once configured, unless held
        Kiosk.prefs()
        Kiosk.drainStarted()
        Kiosk.idle(15_000)
        assertEquals(MainActivity::class.java.name, Kiosk.started()?.component?.className)
        Relaunch.hold(app, 60_000)
        Kiosk.idle(15_000)
        assertNull(Kiosk.started())
    }
}
