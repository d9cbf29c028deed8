/*
 * Reacts to Bluetooth broadcasts for the Bluetooth screen it was built for. It records discovered
 * devices and redraws them, and updates the scan status when discovery ends. On bond changes it
 * shows a toast and refreshes both device lists, and it rebuilds the whole screen when the adapter
 * state changes. Each instance keeps the screen generation it was created under and ignores
 * broadcasts once activity.screenGen has moved on. This stops receivers from an earlier screen
 * from touching views that are no longer shown.
 */
package co.callevex.zer0steam.tv

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.LinearLayout
import android.widget.TextView
import java.util.LinkedHashMap

internal class BluetoothReceiver(
    private val gen: Int,
    private val activity: SetupActivity,
    private val found: LinkedHashMap<String, BluetoothDevice>,
    private val scanStatus: TextView,
    private val foundBox: LinearLayout,
    private val ad: BluetoothAdapter,
    private val pairedBox: LinearLayout,
    private val d: Float
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (gen != activity.screenGen || intent == null) return
        try {
            when (intent.action) {
                BluetoothDevice.ACTION_FOUND -> {
                val dev = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE) ?: return
                // Keying by address means a device reported again replaces its earlier entry
                // instead of adding a row. The map's insertion order keeps devices in first-seen
                // order.
                found[dev.address] = dev
                renderFound(foundBox, ad, found, activity)
            }
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                scanStatus.text = if (found.isEmpty()) "No devices found — put the device in pairing mode and tap Rescan"
                else "Tap a device to pair · Rescan to search again"
            }
                BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
                val st = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1)
                when (st) {
                    BluetoothDevice.BOND_BONDED -> android.widget.Toast.makeText(activity, "✅ Paired", android.widget.Toast.LENGTH_SHORT).show()
                    BluetoothDevice.BOND_NONE -> android.widget.Toast.makeText(activity, "Pairing ended / unpaired", android.widget.Toast.LENGTH_SHORT).show()
                }
                refreshPaired(pairedBox, ad, activity, d, gen); renderFound(foundBox, ad, found, activity)
            }
                BluetoothAdapter.ACTION_STATE_CHANGED -> {
                if (!activity.isFinishing) activity.showBluetoothScreen()
            }
            }
        } catch (t: Throwable) { /* non-fatal */ }
    }
}
