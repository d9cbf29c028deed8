/*
 * Lets the WiFi screen be rebuilt from a stored no-argument callback.
 */
package co.callevex.zer0steam.tv

/** Reopens the WiFi screen. */
internal class WifiRescanAction(
    private val activity: SetupActivity
) : () -> Unit {
    override fun invoke() {
        activity.showWifiScreen()
    }
}
