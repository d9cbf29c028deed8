package co.callevex.zer0steam.tv

import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The kiosk watchdog brings MainActivity back unless it is up, held or unconfigured. */
@RunWith(RobolectricTestRunner::class)
class RelaunchTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun next(sec: Long): String? {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(sec))
        return shadowOf(app).nextStartedActivity?.component?.className
    }

    @Test
    fun relaunchesOnlyWhenDownUnheldAndConfigured() {
        Relaunch.onProcessStart(app)
        assertNull(next(15))                       // not configured
        Prefs(app).host = "127.0.0.1:8088"
        assertEquals(MainActivity::class.java.name, next(15))
        Relaunch.setActivityUp(true)
        assertNull(next(15))
        Relaunch.setActivityUp(false)
        Relaunch.hold(app, 1_500L)                 // wall-clock time, kept in Prefs
        assertNull(next(15))
        Thread.sleep(1_600)
        assertEquals(MainActivity::class.java.name, next(15))
        Prefs(app).autostart = false
        assertNull(next(15))
    }
}
