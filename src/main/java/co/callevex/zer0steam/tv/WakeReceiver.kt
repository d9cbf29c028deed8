/*
 * Receives SleepController's wake alarms (action co.callevex.zer0steam.tv.SLEEP_WAKE, sent through
 * an explicit PendingIntent) and hands them to the active controller, which ignores them unless it
 * is sleeping. Declared in the manifest, not exported.
 */
package co.callevex.zer0steam.tv

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class WakeReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        if (i.action != ACTION) return
        try { SleepController.active?.alarmFired("alarm") } catch (_: Throwable) {}
    }

    companion object {
        const val ACTION = "co.callevex.zer0steam.tv.SLEEP_WAKE"
    }
}
