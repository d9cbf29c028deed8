/*
 * Kiosk watchdog. From process start, a main-thread Runnable checks every 15 s and brings
 * MainActivity back when it is not up (setActivityUp), no hold is in force and the app is
 * configured with autostart on. hold suspends it until now + ms; the time is kept in Prefs, so a
 * hold survives a process restart. Every check runs on the main looper and swallows its errors.
 */
package co.callevex.zer0steam.tv

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper

object Relaunch {
    private const val TICK_MS = 15_000L

    @Volatile private var up = false
    private var app: Context? = null
    private var ui: Handler? = null

    private val tick = object : Runnable {
        override fun run() {
            try { check() } catch (_: Throwable) {}
            ui?.postDelayed(this, TICK_MS)
        }
    }

    /** Called once per process by App; (re)starts the watchdog with nothing up. */
    fun onProcessStart(ctx: Context) {
        ui?.removeCallbacks(tick)
        app = ctx.applicationContext ?: ctx
        up = false
        ui = Handler(Looper.getMainLooper()).also { it.postDelayed(tick, TICK_MS) }
    }

    /** Suspends relaunching until now + ms (wall clock, stored in Prefs). */
    fun hold(ctx: Context, ms: Long) {
        try { Prefs(ctx).relaunchHoldUntil = System.currentTimeMillis() + ms } catch (_: Throwable) {}
    }

    /** MainActivity reports true from onCreate and false from onDestroy. */
    fun setActivityUp(up: Boolean) { this.up = up }

    private fun check() {
        val c = app ?: return
        if (up) return
        val p = Prefs(c)
        if (System.currentTimeMillis() < p.relaunchHoldUntil || !p.isConfigured() || !p.autostart) return
        c.startActivity(Intent(c, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
