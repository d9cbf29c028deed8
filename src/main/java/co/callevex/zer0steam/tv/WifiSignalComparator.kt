/*
 * Orders scan results strongest first by comparing b's level against a's.
 */
package co.callevex.zer0steam.tv

import android.net.wifi.ScanResult

class WifiSignalComparator : Comparator<ScanResult> {
    override fun compare(a: ScanResult, b: ScanResult): Int = b.level.compareTo(a.level)
}
