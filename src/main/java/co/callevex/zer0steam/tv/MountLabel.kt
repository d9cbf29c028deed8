/*
 * Any angle other than 0 or 180, such as 270, gets the "current" label.
 */
package co.callevex.zer0steam.tv

/** Label for a mount rotation in degrees, e.g. "Normal" / "180° (upside down)" / "90° (current)". */
internal object MountLabel : (Int) -> String {
    override fun invoke(d: Int): String = when (d) {
        0 -> "Normal"
        180 -> "180° (upside down)"
        else -> "$d° (current)"
    }
}
