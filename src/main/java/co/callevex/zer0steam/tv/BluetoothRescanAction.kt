/*
 * Wraps the activity call as a no-argument callback value.
 */
package co.callevex.zer0steam.tv

/** Reopens the Bluetooth screen. */
internal class BluetoothRescanAction(
    private val activity: SetupActivity
) : () -> Unit {
    override fun invoke() {
        activity.showBluetoothScreen()
    }
}
