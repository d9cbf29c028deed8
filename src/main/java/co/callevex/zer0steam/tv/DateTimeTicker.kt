/*
 * Updates a clock label and a detail line once per second by reposting itself on the Handler. It
 * stops once the clock view leaves the window. The detail line shows the date, the default zone id
 * with its offset, and whether automatic time and automatic zone are on in global settings.
 */
package co.callevex.zer0steam.tv

import android.os.Handler
import android.widget.TextView
import java.util.Date
import java.util.TimeZone

class DateTimeTicker(
    private val clock: TextView,
    private val fmtT: java.text.SimpleDateFormat,
    private val activity: SetupActivity,
    private val sub: TextView,
    private val fmtD: java.text.SimpleDateFormat,
    private val hd: Handler
) : Runnable {
    override fun run() {
        try {
            if (!clock.isAttachedToWindow) return
            val now = Date()
            clock.text = fmtT.format(now)
            val tz = TimeZone.getDefault()
            val auto = try {
                android.provider.Settings.Global.getInt(activity.contentResolver, android.provider.Settings.Global.AUTO_TIME, 0) == 1
            } catch (t: Throwable) { false }
            val autoTz = try {
                android.provider.Settings.Global.getInt(activity.contentResolver, android.provider.Settings.Global.AUTO_TIME_ZONE, 0) == 1
            } catch (t: Throwable) { false }
            // getOffset returns milliseconds, so dividing by 60000 hands dtOffStr whole minutes.
            // For example, 3600000 becomes 60.
            sub.text = "${fmtD.format(now)}\n${tz.id} (${activity.dtOffStr(tz.getOffset(now.time) / 60000)})  ·  Auto time: ${if (auto) "On" else "Off"}  ·  Auto zone: ${if (autoTz) "On" else "Off"}"
            // The repost is the last step inside the try, so any exception above it also stops the
            // ticking.
            hd.postDelayed(this, 1000L)
        } catch (t: Throwable) { /* non-fatal */ }
    }
}
