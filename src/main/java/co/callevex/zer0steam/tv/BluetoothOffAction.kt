/*
 * Calls the switch with false and ignores the returned Boolean.
 */
package co.callevex.zer0steam.tv

/** Switches Bluetooth off through the switch callback. */
internal class BluetoothOffAction(
    private val btSwitch: (Boolean) -> Boolean
) : () -> Unit {
    override fun invoke() {
        btSwitch(false)
    }
}
