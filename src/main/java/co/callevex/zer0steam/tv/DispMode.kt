/*
 * Turns a "WxH" size string into a preferred display mode for an Activity's window and reports the
 * display's modes as a JSON string. The size is parsed and matched against the display's supported
 * modes, and the chosen mode id is written into the window attributes. All paths fall back to
 * null, false or "{}" on errors or on API levels below M.
 */
package co.callevex.zer0steam.tv

import android.app.Activity
import android.os.Build
import android.view.Display
import kotlin.math.abs

object DispMode {
    /**
     * Uses Activity.display on API 30+ and the deprecated defaultDisplay otherwise; if that
     * throws, it retries defaultDisplay, then gives null.
     */
    private fun disp(a: Activity): Display? = try {
        if (Build.VERSION.SDK_INT >= 30) a.display else @Suppress("DEPRECATION") a.windowManager.defaultDisplay
    } catch (_: Throwable) { try { @Suppress("DEPRECATION") a.windowManager.defaultDisplay } catch (_: Throwable) { null } }

    /**
     * Empty means no preference; "1920x1080" passes, while "1920x1080p" or "19x10" fail.
     */
    fun valid(want: String): Boolean = want.isEmpty() || want.matches(Regex("^\\d{3,4}x\\d{3,4}$"))

    fun pick(a: Activity, want: String): Display.Mode? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return null
        if (want.isEmpty()) return null
        val parts = want.split('x')
        // "1920x1080" yields w=1920 and h=1080; a non-numeric part returns null.
        val w = parts.getOrNull(0)?.toIntOrNull() ?: return null
        val h = parts.getOrNull(1)?.toIntOrNull() ?: return null
        val d = disp(a) ?: return null
        return try {
            // Match the size in either orientation and prefer the refresh rate closest to 60 Hz
            d.supportedModes.filter { (it.physicalWidth == w && it.physicalHeight == h) || (it.physicalWidth == h && it.physicalHeight == w) }
                .minByOrNull { abs(it.refreshRate - 60f) }
        } catch (_: Throwable) { null }
    }

    fun apply(a: Activity, want: String): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false
        return try {
            val m = pick(a, want)
            // Mode id 0 clears the preferred display mode
            val id = m?.modeId ?: 0
            val lp = a.window.attributes
            // Attributes are only reassigned when the id actually changes.
            if (lp.preferredDisplayModeId != id) { lp.preferredDisplayModeId = id; a.window.attributes = lp }
            // True only when a matching mode was found, so clearing the preference reports false.
            m != null
        } catch (_: Throwable) { false }
    }

    fun info(a: Activity, want: String): String = try {
        val d = disp(a)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && d != null) {
            val act = d.mode
            val modes = LinkedHashSet<String>()
            // Largest area first; the set drops sizes repeated at other refresh rates, keeping
            // first-seen order, and at most 12 are reported.
            for (m in d.supportedModes.sortedByDescending { it.physicalWidth * it.physicalHeight }) modes.add("${m.physicalWidth}x${m.physicalHeight}")
            "{\"act\":\"${act.physicalWidth}x${act.physicalHeight}@${Math.round(act.refreshRate)}\",\"modes\":[${modes.take(12).joinToString(",") { "\"$it\"" }}],\"want\":\"$want\",\"can\":true}"
        } else "{\"can\":false,\"want\":\"$want\"}"
    } catch (_: Throwable) { "{}" }
}
