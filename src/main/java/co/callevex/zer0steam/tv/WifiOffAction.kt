/*
 * Switches WiFi off when the deprecated setWifiEnabled call succeeds, then redraws the WiFi
 * screen. A null manager, a false result or a thrown exception all count as failure, and the user
 * is sent to system settings instead.
 */
package co.callevex.zer0steam.tv

import android.net.wifi.WifiManager

/** Switches WiFi off, falling back to the system WiFi settings. */
internal class WifiOffAction(
    private val activity: SetupActivity,
    private val wm: WifiManager?
) : () -> Unit {
    override fun invoke() {
        // The flag is set before the attempt, so it stays set even when switching fails.
        activity.wifiUserOff = true
        val res = try { @Suppress("DEPRECATION") wm?.setWifiEnabled(false) == true } catch (t: Throwable) { false }
        if (res) activity.showWifiScreen() else {
            android.widget.Toast.makeText(activity, "This Android version does not let apps switch WiFi — use the system WiFi settings", android.widget.Toast.LENGTH_LONG).show()
            activity.openWifiSettings()
        }
    }
}
