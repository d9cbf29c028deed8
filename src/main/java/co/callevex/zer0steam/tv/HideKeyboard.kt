/*
 * Hides the on-screen keyboard; GONE also gives up its layout space.
 */
package co.callevex.zer0steam.tv

import android.view.View
import android.widget.LinearLayout

class HideKeyboard(private val kb: LinearLayout) : Function0<Unit> {
    override fun invoke() {
        kb.visibility = View.GONE
    }
}
