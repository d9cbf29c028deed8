/*
 * Tries to switch the adapter. When enable or disable returns false or throws, it tells the user
 * to use system settings instead.
 */
package co.callevex.zer0steam.tv

import android.bluetooth.BluetoothAdapter
import android.os.Handler

/** Attempt on/off, then redraw the Bluetooth screen */
internal class BluetoothSwitchAction(
    private val ad: BluetoothAdapter,
    private val activity: SetupActivity
) : (Boolean) -> Boolean {
    override fun invoke(on: Boolean): Boolean {
        val ok = try {
            if (on) ad.enable() else ad.disable()
        } catch (t: Throwable) { false }
        if (!ok) android.widget.Toast.makeText(
            activity,
            "This Android version does not let apps switch Bluetooth — use the system settings button",
            android.widget.Toast.LENGTH_LONG
        ).show()
        // The redraw waits 1.5 s whether or not the switch worked. The returned value is whether
        // the post was queued, not whether Bluetooth switched.
        return Handler(activity.mainLooper).postDelayed({
            if (!activity.isFinishing) activity.showBluetoothScreen()
        }, 1500)
    }
}
