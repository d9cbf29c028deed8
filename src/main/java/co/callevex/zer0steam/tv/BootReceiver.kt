/*
 * Receives android.intent.action.BOOT_COMPLETED (declared in the manifest) and, when the app is
 * configured with autostart on, starts BootService the way MainActivity.onUserLeaveHint does, so
 * the kiosk comes up at boot on a TV where the app is not the default HOME.
 */
package co.callevex.zer0steam.tv

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        if (i.action != Intent.ACTION_BOOT_COMPLETED) return
        val p = Prefs(c)
        if (!p.isConfigured() || !p.autostart) return
        try {
            val s = Intent(c, BootService::class.java)
            if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(s) else c.startService(s)
        } catch (_: Throwable) {}
    }
}
