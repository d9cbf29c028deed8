/*
 * STAND-IN for Android 11 wireless-debugging pairing (and Device Owner through it), which
 * UsbStockActivity tries when no root and no local ADB port exist. adbd's pairing service is part
 * of the device and no served package pairs with it here, so this stand-in reports it unsupported
 * and never starts.
 */
package co.callevex.zer0steam.tv

import android.app.Activity

object WirelessSetup {
    fun supported(): Boolean = false

    /** Returns false: nothing is started and cb is never called. */
    fun start(activity: Activity, cb: (ok: Boolean, msg: String) -> Unit): Boolean = false
}
