/*
 * Process start: App.onCreate brings up the setup server on 8378 with a 6-digit PIN, the
 * Relaunch watchdog and the crash handler. The watchdog brings MainActivity back unless it is up,
 * held or unconfigured. An uncaught exception on any thread opens the crash screen with its
 * trace.
 */
package co.callevex.zer0steam.tv

import android.os.Process
import java.net.Socket
import java.security.Permission
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowProcess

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
    }

    @Test
    fun uncaughtExceptionOpensCrashScreenWithTrace() {
        Kiosk.app
        val exits = ArrayList<Int>()
        // the handler ends the process: refuse the exit so that the test JVM lives on
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) { exits += status; throw SecurityException("exit refused") }
        })
        try {
            Thread({ throw IllegalStateException("boom") }, "worker-7").apply { start(); join() }
        } finally { System.setSecurityManager(null) }
        assertEquals(listOf(10), exits)
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
        val crash = Kiosk.started()!!
        assertEquals(CrashActivity::class.java.name, crash.component?.className)
        val trace = crash.getStringExtra(CrashActivity.EXTRA_TRACE)!!
        assertTrue(trace, trace.contains("thread: worker-7") && trace.contains("IllegalStateException: boom"))
    }

    /** The class name of the next activity the watchdog starts within sec seconds, if any. */
    private fun next(sec: Long): String? { Kiosk.idle(sec * 1000); return Kiosk.started()?.component?.className }

    @Test
    fun watchdogRelaunchesOnlyWhenDownUnheldAndConfigured() {
        val app = Kiosk.app
        assertNull(next(15))                       // not configured
        val p = Kiosk.prefs()
        assertEquals(MainActivity::class.java.name, next(15))
        Relaunch.setActivityUp(true)
        assertNull(next(15))
        Relaunch.setActivityUp(false)
        Relaunch.hold(app, 60 * 60_000L)           // wall-clock time, kept in Prefs
        assertNull(next(15))
        p.relaunchHoldUntil = 0                    // the hold has run out
        assertEquals(MainActivity::class.java.name, next(15))
        p.autostart = false
        assertNull(next(15))
    }
}
