/*
 * Shows the outcome of a device-owner attempt in an alert dialog; the callback receives a success
 * flag and a message, and the title changes with the flag.
 */
package co.callevex.zer0steam.tv

import androidx.appcompat.app.AlertDialog

class DeviceOwnerDialog(private val activity: SetupActivity) : Function2<Boolean, String, Unit> {
    override fun invoke(isOwner: Boolean, msg: String) {
        // No dialog is built once the activity is finishing.
        if (activity.isFinishing) return
        AlertDialog.Builder(activity)
            .setTitle(if (isOwner) "✅ Device Owner" else "Device Owner")
            .setMessage(msg)
            .setPositiveButton("OK") { _, _ ->
                // reload the setup screen
                if (isOwner) activity.recreate()
            }
            .show()
    }
}
