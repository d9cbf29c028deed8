/*
 * Builds the device information screen. Nine labelled rows have their value views stored in vals
 * under short keys, so other code can fill them in later. A button starts a timed sleep test.
 */
package co.callevex.zer0steam.tv

import android.graphics.Typeface
import android.os.Handler
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.util.HashMap

class AboutScreenBuilder(private val vals: HashMap<String, TextView>, private val activity: SetupActivity, private val density: Float) : Function1<LinearLayout, Unit> {
    // Adds a "label: value" row to the box and returns the value view for later updates.
    private fun keyValueRow(activity: SetupActivity, box: LinearLayout, density: Float, label: String): TextView {
        val row = LinearLayout(activity)
        row.orientation = LinearLayout.HORIZONTAL
        // Sizes are in dp scaled by density; for example, at density 2.0 the padding is 16 px and
        // the label is 240 px wide.
        val pad = (8 * density).toInt()
        row.setPadding(0, pad, 0, pad)
        val key = TextView(activity)
        key.text = label
        key.setTextColor(-6310968)
        key.textSize = 15.0f
        key.setTypeface(key.typeface, Typeface.BOLD)
        key.layoutParams = LinearLayout.LayoutParams((120 * density).toInt(), LinearLayout.LayoutParams.WRAP_CONTENT)
        row.addView(key)
        val value = TextView(activity)
        // The ellipsis stays until something writes a real value through vals.
        value.text = "…"
        value.setTextColor(-1510920)
        value.textSize = 15.0f
        value.setTypeface(Typeface.MONOSPACE, Typeface.NORMAL)
        // Zero width with weight 1 makes the value take whatever width the label leaves.
        value.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f)
        row.addView(value)
        box.addView(row)
        return value
    }

    override fun invoke(box: LinearLayout) {
        // Each key replaces any earlier view stored under it, so building the screen twice leaves
        // vals pointing at the newest rows.
        vals["cpu"] = keyValueRow(activity, box, density, "① CPU")
        vals["ram"] = keyValueRow(activity, box, density, "② RAM")
        vals["disk"] = keyValueRow(activity, box, density, "③ DISK")
        vals["android"] = keyValueRow(activity, box, density, "④ Android")
        vals["wifi"] = keyValueRow(activity, box, density, "⑤ WiFi")
        vals["eth"] = keyValueRow(activity, box, density, "⑥ Ethernet")
        vals["sleep"] = keyValueRow(activity, box, density, "⑦ Sleep mode")
        vals["cec"] = keyValueRow(activity, box, density, "⑧ HDMI-CEC")
        vals["rot"] = keyValueRow(activity, box, density, "⑨ Screen rotation")
        // Sleep test: closes this screen and runs a 20 sec sleep test shortly after.
        box.addView(Button(activity).apply {
            text = "💤 Test sleep — 20 sec (wakes up by itself)"
            setOnClickListener {
                Toast.makeText(activity, "Sleeping for 20 seconds…", Toast.LENGTH_SHORT).show()
                // The controller is fetched before finish, so the delayed task still holds it
                // after the screen closes. The test runs 1200 ms later on the main looper, and any
                // exception it throws is discarded.
                val ctl = activity.sleepCtl()
                Handler(activity.mainLooper).postDelayed({ try { ctl.test(20) } catch (_: Throwable) {} }, 1200)
                activity.finish()
            }
        })
    }
}
